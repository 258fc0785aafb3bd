/*
 * Reads a data file in 16K-character chunks and splits it into messages on a configurable
 * separator string, returning one message per readMessage call. Text that has been read but not
 * yet returned stays in a StringBuilder between calls, so a message that spans chunk boundaries is
 * joined before it is returned. The separator must be set before setFileName, because setFileName
 * resets state and calls init, which opens the file. skipLines uses the same stream and builder
 * but splits on the platform line separator, so skipped lines and later messages are cut from the
 * same remaining text.
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.DataReader;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedFileReader implements DataReader
{
	private static final int SIZE_1K = 1024;
	private static final int SIZE_2K = SIZE_1K * 2;
	private static final int SIZE_8K = SIZE_1K * 8;
	private static final int SIZE_16K = SIZE_1K * 16;
	private static final int END_OF_STREAM = -1;

	/**
	 * skipLine splits on this exact string, so only line endings that match the platform's own
	 * separator count as line breaks.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	private String fileName = null;
	private BufferedReader reader = null;
	private File dataFile = null;
	private boolean isInit = false;
	/**
	 * Set once the stream reaches its end and is closed. After that, only text still held in sb
	 * can be returned.
	 */
	private boolean isCompleted = false;
	private String messageSeparator;
	/**
	 * Text read from the file but not yet handed out; both readMessage and skipLine take their
	 * next piece from its front.
	 */
	private StringBuilder sb = null;
	private char[] buffer;
	/**
	 * Characters requested per read and the starting capacity of sb: 16 * 1024 = 16384.
	 */
	public static final int BUFFER_SIZE = SIZE_16K;
	/**
	 * Count returned by the last read, or -1 at end of stream.
	 */
	private int readStatus = 0;

	private Properties properties;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void init()
	{
		if (fileName == null)
		{
			throw new UmbFilePublishIOException("FileName is null. ");
		}
		// messageSeparator must be set before init runs. That includes the init done by
		// setFileName, or this throws before the file is opened.
		if (messageSeparator == null)
			throw new UmbFilePublishIOException("messageSeparator is null, must be defined in configuration.");
		dataFile = new File(fileName);
		try
		{
			reader = new BufferedReader(new FileReader(fileName));
		}
		catch (FileNotFoundException e)
		{
			throw new UmbFilePublishIOException("File not found - " + fileName, e);
		}
		// init replaces both buffer and sb, so text left over from a previous file is dropped
		// whenever setFileName reopens.
		isInit = true;
		buffer = new char[BUFFER_SIZE];
		sb = new StringBuilder(BUFFER_SIZE);

		logger.debug("BufferedFileReader.Init(): File has been initalized - {}", fileName);
	}

	/**
	 * Returns the text before the next separator, reading more chunks only when sb holds no
	 * complete message, and returns null once the file and sb are both exhausted.
	 */
	@Override
	public Object readMessage()
	{
		// Messages read before the end of the stream are still returned from sb.
		if (isCompleted && sb.length() == 0)
		{
			return null;
		}
		if (!isInit)
		{
			init();
		}

		String returnMessage = null;
		int messageSeparatorIndex = sb.indexOf(messageSeparator);

		// If sb already contains messages
		if (messageSeparatorIndex > 0)
		{
			// Separator past the start: return the text before it and drop both from sb. For
			// example, separator "|" with sb "A|B" returns "A" and leaves "B".
			returnMessage = sb.substring(0, messageSeparatorIndex);

			sb.delete(0, messageSeparatorIndex + messageSeparator.length());
		}

		// Removing any index 0 messageseparator first if present
		else if (messageSeparatorIndex == 0)
		{
			sb.delete(0, messageSeparator.length());
			// Nothing more is read at the end of the stream, so the next message comes from sb.
			if (isCompleted)
				return readMessage();
		}

		// Looping to append records in sb
		while (returnMessage == null && !isCompleted)
		{
			// Each pass appends up to 16384 characters, until sb holds a separator past its start
			// or the stream ends.
			buffer = new char[BUFFER_SIZE];
			try
			{
				readStatus = reader.read(buffer);
			}
			catch (IOException e)
			{
				throw new UmbFilePublishIOException("Unable to read from file " + fileName, e);
			}

			// End of stream closes the reader at once; isCompleted then ends this loop and stops
			// all further reads.
			if (readStatus == END_OF_STREAM)
			{
				isCompleted = true;
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					throw new UmbFilePublishIOException("Unable to close file " + fileName, e);
				}
			}
			else
			{
				sb.append(buffer, 0, readStatus);
			}

			messageSeparatorIndex = sb.indexOf(messageSeparator);
			if (messageSeparatorIndex > 0)
			{
				returnMessage = sb.substring(0, messageSeparatorIndex);

				sb.delete(0, messageSeparatorIndex + messageSeparator.length());
			}
			else if (messageSeparatorIndex == 0)
			{
				// A separator at the front after a read is an empty message; it is dropped and the
				// loop reads on.
				sb.delete(0, messageSeparator.length());
			}
		}
		// After end of stream, text with no trailing separator becomes the last message. For
		// example, sb "C" with separator "|" returns "C".
		if (isCompleted && sb.length() > 0 && returnMessage == null)
		{
			// Remaining characters
			returnMessage = sb.toString();
			sb.delete(0, returnMessage.length());

			// Whitespace-only leftovers, such as a final newline, give null; sb is already
			// emptied, so the next call also returns null.
			if (returnMessage.trim().isEmpty())
				returnMessage = null;
		}

		return returnMessage;
	}

	@Override
	public String getLastModifiedTime()
	{
		// dataFile is set only by init, so this needs init to have run. The modified time is
		// formatted in GMT as yyyyMMdd-HH:mm:ss.SSS.
		long fileTime = dataFile.lastModified();
		Date now = new Date(fileTime);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(now);
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public void setFileName(String fileName)
	{
		// Resets both flags and reopens through init, which needs messageSeparator to be set
		// already.
		this.fileName = fileName;
		isInit = false;
		isCompleted = false;
		init();
	}

	public String getMessageSeparator()
	{
		return messageSeparator;
	}

	public void setMessageSeparator(String messageSeparator)
	{
		this.messageSeparator = messageSeparator;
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

	@Override
	public void skipLines(int lines)
	{
		// Returns at once if the stream is done; otherwise opens the file if needed and drops
		// lines one at a time.
		if (isCompleted)
		{
			return;
		}

		if (!isInit)
		{
			init();
		}

		for (int readCount = 0; readCount < lines; readCount++)
		{
			skipLine();
		}
	}

	/**
	 * Works like readMessage with NEWLINE as the separator, but discards the line. While the file
	 * is still being read, a leading newline is dropped without counting, so a blank line does not
	 * use up one of the lines to skip.
	 */
	private void skipLine()
	{
		// Process similar to readMessage, just that we use
		// NEWLINE as messageSeperator

		String returnMessage = null;
		int messageSeparatorIndex = sb.indexOf(NEWLINE);

		// If sb already contains messages
		if (messageSeparatorIndex > 0)
		{
			returnMessage = sb.substring(0, messageSeparatorIndex);

			sb.delete(0, messageSeparatorIndex + NEWLINE.length());
		}

		// Removing any index 0 messageseparator first if present
		else if (messageSeparatorIndex == 0)
		{
			sb.delete(0, NEWLINE.length());
		}

		// Looping to append records in sb
		while (returnMessage == null && !isCompleted)
		{
			buffer = new char[BUFFER_SIZE];
			try
			{
				readStatus = reader.read(buffer);
			}
			catch (IOException e)
			{
				throw new UmbFilePublishIOException("Unable to read from file " + fileName, e);
			}

			if (readStatus == END_OF_STREAM)
			{
				isCompleted = true;
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					throw new UmbFilePublishIOException("Unable to close file " + fileName, e);
				}
			}
			else
			{
				sb.append(buffer, 0, readStatus);
			}

			messageSeparatorIndex = sb.indexOf(NEWLINE);
			if (messageSeparatorIndex > 0)
			{
				returnMessage = sb.substring(0, messageSeparatorIndex);

				sb.delete(0, messageSeparatorIndex + NEWLINE.length());
			}
			else if (messageSeparatorIndex == 0)
			{
				sb.delete(0, NEWLINE.length());
			}
		}
		if (isCompleted && sb.length() > 0 && returnMessage == null)
		{
			// Remaining characters
			returnMessage = sb.toString();
			sb.delete(0, returnMessage.length());

			if (returnMessage.trim().isEmpty())
				returnMessage = null;
		}

	}
}
