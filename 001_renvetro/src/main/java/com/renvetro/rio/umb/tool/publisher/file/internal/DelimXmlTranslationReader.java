/*
 * Builds the XML node map from properties rather than from a file. mapping.root names the root
 * element, and each mapping.<column>.<node> key maps the node name to its column number as a
 * string, so mapping.3.price gives "price"->"3" and the property's value is ignored. Keys ending
 * in .nillable and keys with no second dot are skipped, and a column part that is not a number
 * throws.
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.TranslationReader;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DelimXmlTranslationReader implements TranslationReader
{
	private static final String NILLABLE = ".nillable";
	private static final String MAPPING = "mapping.";
	private static final String DOT = ".";
	private static final String XML_TEMPLATE_ROOT = MAPPING + "root";
	private String fileName = null;
	private Map<String, String> translationMap = null; // String is for the key
														// position
	private Properties properties;

	@Override
	public void createTranslationMap()
	{
		// Keeps insertion order, so root comes first; the other entries follow
		// stringPropertyNames, whose order is not defined.
		this.translationMap = new LinkedHashMap<>();

		if (properties == null || this.properties.size() == 0)
		{
			throw new UmbFilePublishException("Properties configuration not found.");

		}

		// mapping.root must exist, since getProperty returns null for a missing key and trim then
		// throws NullPointerException.
		this.translationMap.put("root", properties.getProperty(XML_TEMPLATE_ROOT).trim());
		for (String key : this.properties.stringPropertyNames())
		{
			if (XML_TEMPLATE_ROOT.equals(key) || !key.startsWith(MAPPING) || key.endsWith(NILLABLE))
			{
				continue;
			}
			// The first dot is the one after "mapping", so "mapping.3.price" gives "3.price".
			String removeMapping = key.substring(key.indexOf(DOT) + 1);

			if (!removeMapping.contains(DOT))
			{
				continue;
			}
			// Only the first dot after the column splits the key, so "3.a.b" gives node "a.b" and
			// column "3".
			String nodename = removeMapping.substring(removeMapping.indexOf(DOT) + 1);
			String columnNo = removeMapping.substring(0, removeMapping.indexOf(DOT));
			try
			{
				Integer.parseInt(columnNo);
			}
			catch (NumberFormatException e)
			{
				throw new UmbFilePublishException("Incorrect column number in properties file: " + key, e);
			}
			// If a node name repeats, the last column seen replaces the earlier one.
			this.translationMap.put(nodename, columnNo);
		}

	}

	@Override
	public String getFileName()
	{
		return this.fileName;
	}

	@Override
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	@Override
	public Map<String, String> getTranslationMap()
	{
		// Returning unmodifiableMap, in order to protect against possible
		// unintentional modification.
		return Collections.unmodifiableMap(translationMap);
	}

	@Override
	public Properties getProperties()
	{
		return this.properties;
	}

	@Override
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
}
