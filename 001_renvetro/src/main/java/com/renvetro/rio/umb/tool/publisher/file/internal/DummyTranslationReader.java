/*
 * Translation reader that does nothing: it builds no map and returns null for the map, file name
 * and properties, so either extracter, given a null map, returns each row unchanged.
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.umb.tool.publisher.file.TranslationReader;

import java.util.Map;
import java.util.Properties;

public class DummyTranslationReader implements TranslationReader
{
	@Override
	public void createTranslationMap()
	{
		// Does nothing
	}

	@Override
	public String getFileName()
	{
		return null;
	}

	@Override
	public Map<String, String> getTranslationMap()
	{
		// Does nothing
		return null;
	}

	@Override
	public void setFileName(String fileName)
	{
		// Does nothing
	}

	@Override
	public Properties getProperties()
	{
		return null;

	}

	@Override
	public void setProperties(Properties properties)
	{
		// Does nothing
	}
}
