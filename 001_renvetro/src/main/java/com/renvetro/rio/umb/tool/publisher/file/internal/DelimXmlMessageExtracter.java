/*
 * Turns one delimited row into an indented XML document, using the node-to-column map built by
 * DelimXmlTranslationReader. The row is split on the delimiter, which String.split treats as a
 * regular expression. Each map entry except "root" becomes an element holding the text of its
 * 1-based column, with &, < and > escaped. An empty column whose mapping.<column>.nillable
 * property is true becomes an xsi:nil element instead. The assembled string is then parsed again
 * and serialized by format, which adds the declaration and the indentation.
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.DataReader;
import com.renvetro.rio.umb.tool.publisher.file.MessageExtracter;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishMessageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class DelimXmlMessageExtracter implements MessageExtracter
{

	private static final String ROOT = "root";
	/**
	 * The xsi namespace declared on the root lets child elements carry xsi:nil.
	 */
	public static final String XML_START_ROOTNODE_TEMPLATE = "<%s "
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

	public static final String XML_START_NULLNODE_TEMPLATE = "<%s xsi:nil=\"1\">";
	public static final String XML_START_NODE_TEMPLATE = "<%s>";
	public static final String XML_CLOSE_NODE_TEMPLATE = "</%s>";
	private String delimiter;
	private DataReader fileReader = null;

	private Properties properties;

	@Override
	public String getMessage(Map<String, String> translationMap, Object rawMessage)
	{
		if ((rawMessage == null) || !(rawMessage instanceof String))
		{
			return null;
		}
		// Without a map, a delimiter or a reader, the row is returned unchanged; fileReader is not
		// otherwise used here.
		if (translationMap == null || delimiter == null || fileReader == null)
		{
			return (String) rawMessage;
		}

		String textMessage = (String) rawMessage;
		// split drops trailing empty strings, so "a,b,," gives two columns and a mapping to column
		// 3 or 4 throws below.
		String[] columns = textMessage.split(this.delimiter);
		StringBuilder builder = new StringBuilder();
		// A map without "root" gives null here, and String.format then writes an element literally
		// named null.
		String root = translationMap.get(ROOT);
		builder.append(String.format(XML_START_ROOTNODE_TEMPLATE, root));

		// Elements follow the map's iteration order; with a LinkedHashMap from
		// DelimXmlTranslationReader, root comes first and is skipped.
		for (Entry<String, String> entry : translationMap.entrySet())
		{
			if (entry.getKey().equals(ROOT))
			{
				continue;
			}
			String nodeName = entry.getKey().trim();
			// Map values are 1-based, so "3" reads columns[2]; a value that is not a number throws
			// NumberFormatException.
			int columnNo = Integer.parseInt(entry.getValue()) - 1;

			// With two columns, a mapping of "3" gives columnNo 2, and 2 >= 2 throws.
			if (columnNo >= columns.length)
			{
				throw new UmbFilePublishMessageException(String.format(
						"Unable to extract column data, node %s requires column length of %s. Not available for message %s", nodeName,
						entry.getValue(), rawMessage));
			}
			String nillableCheck = "mapping." + entry.getValue() + ".nillable";
			// properties must be set before the first row. The key uses the raw map value, for
			// example mapping.3.nillable.
			if (columns[columnNo].isEmpty()
					&& this.properties.getProperty(nillableCheck, "false").equalsIgnoreCase("true"))
			{
				builder.append(String.format(XML_START_NULLNODE_TEMPLATE, nodeName));
			}
			else
			{
				builder.append(String.format(XML_START_NODE_TEMPLATE, nodeName));
				builder.append(escapeXml(columns[columnNo]));
			}

			builder.append(String.format(XML_CLOSE_NODE_TEMPLATE, nodeName));
		}
		builder.append(String.format(XML_CLOSE_NODE_TEMPLATE, root));
		// Passing true asks for the XML declaration and standalone="yes".
		return format(builder.toString(), true);
	}

	// Escapes markup characters so column data is kept as element text
	private static String escapeXml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Parses the string through an identity Transformer, so malformed markup throws here, wrapped
	 * in UmbFilePublishMessageException. Passing false for formatXML omits the declaration.
	 */
	public static String format(String xml, boolean formatXML)
	{
		try
		{
			// Setting up the transformer
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (formatXML)
			{
				serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				serializer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			}
			else
			{
				serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			// This key sets four spaces per level for the JDK's built-in transformer.
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			// Getting xml output as string
			Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes())));
			StreamResult res = new StreamResult(new ByteArrayOutputStream());
			serializer.transform(xmlSource, res);
			return new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray());
		}
		catch (Exception e)
		{
			throw new UmbFilePublishMessageException("Unable to format string to xml:" + xml, e);
		}
	}

	@Override
	public String getDelimiter()
	{
		return this.delimiter;
	}

	@Override
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public DataReader getFileReader()
	{
		return fileReader;
	}

	@Override
	public void setFileReader(DataReader fileReader)
	{
		this.fileReader = fileReader;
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
