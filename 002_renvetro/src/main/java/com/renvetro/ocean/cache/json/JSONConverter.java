/*
 * Converts between JSON text and Java objects through one shared static Gson instance that
 * pretty-prints its output and uses a custom adapter for DataSource values.
 */
package com.renvetro.ocean.cache.json;

import com.renvetro.rio.registry.data.expansion.DataSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONConverter {

	private static Gson prettyGson = new GsonBuilder()
				   .registerTypeAdapter(DataSource.class,new AbstractElementAdapter())
		    .setPrettyPrinting().create();

	public static <T> T convertFromJsonToObject(final String jsonString,Class type)
	{	
		return (T) prettyGson.fromJson(jsonString, type);
	
	}
	
	public static String convertFromObjecttoJson(final Object obj)
	{
		  return prettyGson.toJson(obj);			
	}
	
}
