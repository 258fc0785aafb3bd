package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.DataReader;
import com.renvetro.rio.umb.tool.publisher.file.MessageExtracter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class DelimMessageExtracter implements MessageExtracter
{
	private static final int TAG_CHECKSUM = 10;
	private static final int TAG_BODY_LENGTH = 9;
	private static final int TAG_BEGIN_STRING = 8;
	private static final char RIO_DELIMITER = '\u0001';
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
		if (translationMap == null || delimiter == null || fileReader == null)
		{
			return (String) rawMessage;
		}

		String fileMessage = (String) rawMessage;

		String[] columns = fileMessage.split(this.delimiter);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
		{
			try
			{
				if ((translationMap.get(Integer.toString(i)) == null) || (columns[i] == null))
				{
					continue;
				}

				// Ignore tags 8, 9, and 10 from input file.
				int tagValue = Integer.parseInt(translationMap.get(Integer.toString(i)));
				if (tagValue == TAG_BEGIN_STRING || tagValue == TAG_BODY_LENGTH || tagValue == TAG_CHECKSUM)
				{
					continue;
				}

				if (translationMap.containsKey(translationMap.get(Integer.toString(i)) + "="))
				{
					sb.append(translationMap.get(Integer.toString(i)) + "="
							+ deriveDefaultMapping(translationMap.get(translationMap.get(Integer.toString(i)) + "=")));
				}
				else
				{
					sb.append(translationMap.get(Integer.toString(i)) + "=" + columns[i]);
				}

				sb.append(RIO_DELIMITER);

			}
			catch (NumberFormatException nfe)
			{
				continue;
			}
		}

		// If zero-length message, do nothing.
		if (sb.length() > 0)
		{
			// Put the BEGIN_STRING and BODY_LENGTH back in.
			sb.insert(0, TAG_BODY_LENGTH + "=" + sb.length() + RIO_DELIMITER);
			if (translationMap.containsKey(TAG_BEGIN_STRING + "="))
			{
				sb.insert(0, TAG_BEGIN_STRING + "=" + deriveDefaultMapping(translationMap.get(TAG_BEGIN_STRING + "="))
						+ RIO_DELIMITER);
			}
			else
			{
				sb.insert(0, TAG_BEGIN_STRING + "=FIX.4.4" + RIO_DELIMITER);
			}

			// Put the checksum back in, defaulting to a dummy value of 000.
			if (translationMap.containsKey(TAG_CHECKSUM + "="))
			{
				sb.append(TAG_CHECKSUM + "=" + deriveDefaultMapping(translationMap.get(TAG_CHECKSUM + "="))
						+ RIO_DELIMITER);
			}
			else
			{
				sb.append(TAG_CHECKSUM + "=000" + RIO_DELIMITER);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the derived value of a given function: the text inside
	 * default(...), the file's last modified time for getFileTime(), the
	 * current time for getCurrentTime(), or null for anything else.
	 */
	private String deriveDefaultMapping(String function)
	{
		String output = null;
		if (function.startsWith("default("))
		{
			output = function.substring(function.indexOf('(') + 1, function.lastIndexOf(')'));
		}
		else if (function.equalsIgnoreCase("getFileTime()"))
		{
			output = fileReader.getLastModifiedTime();
		}
		else if (function.equalsIgnoreCase("getCurrentTime()"))
		{
			output = getCurrentTime();
		}
		return output;
	}

	private String getCurrentTime()
	{
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(now);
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
