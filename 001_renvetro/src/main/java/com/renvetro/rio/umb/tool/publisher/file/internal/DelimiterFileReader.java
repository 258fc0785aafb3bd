/*
 * Reads a data file line by line with a Scanner. Each line is returned as one message, and once no
 * lines are left it returns null and closes the Scanner. The file is opened on the first
 * readMessage, or at once by setFileName. skipLines discards leading lines straight from the
 * Scanner and throws if the file has fewer lines than asked.
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.DataReader;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishException;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishIOException;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.TimeZone;

public class DelimiterFileReader implements DataReader
{

	private String fileName = null;
	private Scanner scData = null;
	private boolean isInit = false;
	private boolean isCompleted = false;
	private File dataFile = null;

	private Properties properties;

	public DelimiterFileReader()
	{

	}

	public DelimiterFileReader(String fileName)
	{
		this.fileName = fileName;
	}

	@Override
	public void init()
	{
		// Needs a file name, from the constructor or from setFileName.
		dataFile = new File(fileName);
		try
		{
			scData = new Scanner(dataFile);
		}
		catch (FileNotFoundException e)
		{
			throw new UmbFilePublishIOException("File not found - " + fileName, e);
		}
		isInit = true;
	}

	@Override
	public Object readMessage()
	{
		if (isCompleted)
		{
			return null;
		}
		if (!isInit)
		{
			init();
		}

		String line = null;
		if (scData.hasNextLine())
		{
			line = scData.nextLine();
		}
		// A null line means the Scanner had none left; isCompleted then makes later calls return
		// null without touching the closed Scanner.
		if (line == null)
		{
			isCompleted = true;
			scData.close();
		}
		return line;
	}

	@Override
	public String getFileName()
	{
		return this.fileName;
	}

	@Override
	public void setFileName(String fileName)
	{
		// Closes any file still open, then reopens immediately, so a missing file fails here.
		if (scData != null)
		{
			scData.close();
		}
		this.fileName = fileName;
		isInit = false;
		isCompleted = false;
		init();
	}

	@Override
	public String getLastModifiedTime()
	{
		// dataFile is set only by init, so this needs init to have run first.
		long fileTime = dataFile.lastModified();
		Date now = new Date(fileTime);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(now);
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

	/**
	 * Needs init to have run, through setFileName or an earlier readMessage, since scData is null
	 * before then. Asking for 5 lines in a 3-line file throws after consuming all 3.
	 */
	@Override
	public void skipLines(int lines)
	{
		for (int i = 0; i < lines; i++)
		{
			if (!this.scData.hasNextLine())
			{
				throw new UmbFilePublishException(String
						.format("Unable to skip %d lines before processing data file %s.", lines, this.getFileName()));
			}
			this.scData.nextLine();
		}
	}
}
