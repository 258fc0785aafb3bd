/*
 * Builds the column-to-tag map for delimited messages from a text file. The first line is split on
 * commas, and each entry is stored under its zero-based column index as a string, so the header
 * "35,55" gives "0"->"35" and "1"->"55". Each later line is split at its first '=' and stored with
 * the key keeping the '=', so "8=default(FIX.4.2)" gives "8="->"default(FIX.4.2)".
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.TranslationReader;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishIOException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

public class DelimTranslationReader implements TranslationReader
{
	private static final char EQUAL = '=';
	private String fileName = null;
	private Map<String, String> translationMap; // String is for the key
												// position
	private static final String DELIMITER = ",";

	private Properties properties;

	@Override
	public void createTranslationMap()
	{
		Scanner scData = null;
		try
		{
			scData = new Scanner(new File(fileName));
		}
		catch (Exception e)
		{

			throw new UmbFilePublishIOException("File not found - " + fileName, e);
		}

		// Scanner.nextLine does not return null; an empty file makes it throw
		// NoSuchElementException instead.
		String line = scData.nextLine();
		if (line != null)
		{
			translationMap = new HashMap<String, String>();
			String[] columnTags = line.split(DELIMITER);
			for (int i = 0; i < columnTags.length; i++)
			{
				translationMap.put(Integer.toString(i), columnTags[i]);
			}
		}
		while (translationMap != null && scData.hasNextLine())
		{
			line = scData.nextLine();
			if (line != null)
			{
				// A line with no '=' gives indexOf -1, so the key becomes "" and the value is the
				// whole line.
				String key = line.substring(0, line.indexOf(EQUAL) + 1);
				String value = line.substring(line.indexOf(EQUAL) + 1);
				translationMap.put(key, value);
			}
		}
		scData.close();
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

	/**
	 * createTranslationMap must run first, since wrapping a null map throws NullPointerException.
	 */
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
