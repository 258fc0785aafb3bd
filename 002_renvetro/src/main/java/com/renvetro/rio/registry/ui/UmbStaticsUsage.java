/*
 * Records one client key's format version, environment string and last-connected epoch millis, and
 * converts them to and from a string-keyed map. toMap() writes the four fields under the public
 * KEY_ constants. Builder.build() reads the same constants back with casts, so a map produced by
 * toMap() rebuilds an instance with equal values.
 */
package com.renvetro.rio.registry.ui;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UmbStaticsUsage  implements Serializable  {
	private static final long serialVersionUID = 1L;
														
														
	private final String clientKey;
	private final String version;
	private final Long lastConnectedTime;	
	private final String envrioment;
	
	public static final String KEY_ENVRIOMENT = "envrioment";
	public static final String KEY_CLIENTKEY = "clientKey";	
	public static final String KEY_CONNECTED_TIME = "lastConnectedTime";
	public static final String KEY_FORMAT_VERSION = "version";
	
	
	public UmbStaticsUsage(String clientKey, String version,Long lastConnectedTime,String envrioment)
	{
		super();
		this.clientKey = clientKey;
		this.version = version;
		this.lastConnectedTime=lastConnectedTime;
		this.envrioment=envrioment;
	}
	
	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * @return the clientKey
	 */
	public String getClientKey() {
		return clientKey;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * @return the lastConnectedTime
	 */
	public Long getLastConnectedTime() {
		return lastConnectedTime;
	}
	
	/**
	 * @return the lastConnectedTime formatted as a date string
	 */
	public String getLastConnectedDate() {
		// Uses the JVM default time zone, so 0 in UTC gives 19700101 00:00:00. A null
		// lastConnectedTime throws NullPointerException when it is unboxed.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		return s.format(new Date(lastConnectedTime));
	}
	/**
	 * @return the envrioment
	 */
	public String getEnvrioment() {
		return envrioment;
	}
		
	/**
	 * 
	 * @return the data stored in a map to send to serialize
	 */
	public Map<String, Object> toMap()
	{
		// HashMap accepts null values, so a null field is written as a null entry rather than left
		// out.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		
		dataMap.put(KEY_FORMAT_VERSION, version); 
		dataMap.put(KEY_ENVRIOMENT, envrioment); 
		dataMap.put(KEY_CLIENTKEY, clientKey);
		dataMap.put(KEY_CONNECTED_TIME, lastConnectedTime); 

		return dataMap;
	}

	/**
	 * A simple builder to construct complex objects with many arguments
	 *
	 */
	public static class Builder 
	{
		/**
		 * The single constructor always replaces this empty default with the map it is given.
		 */
		private Map<String, Object> dataMap = Collections.emptyMap();


		/**
		 * Constructor
		 * @param dataMap - UmbStaticsUsage data
		 */
		public Builder(Map<String, Object> dataMap) {
			super();
			this .dataMap = dataMap;
		}

		public UmbStaticsUsage build()
		{
			// A missing key produces a null field. A value of another type, such as an Integer
			// stored under lastConnectedTime, throws ClassCastException. A null dataMap throws
			// NullPointerException on the first get.
			String version = (String) dataMap.get(KEY_FORMAT_VERSION);
			String envrioment = (String) dataMap.get(KEY_ENVRIOMENT);
			String clientKey = (String) dataMap.get(KEY_CLIENTKEY);
			Long lastConnectedTime = (Long) dataMap.get(KEY_CONNECTED_TIME);

			return new UmbStaticsUsage(clientKey, version, lastConnectedTime,envrioment);
		}
	}

}
