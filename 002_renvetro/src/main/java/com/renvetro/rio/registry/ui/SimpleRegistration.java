/*
 * Carries the data for one registered flow: names, classification strings, client keys, three maps
 * of key lists, editors and a formatted modification time. Values are collected on the nested
 * Builder through chained setters. When build() runs, they are copied field by field into final
 * fields, and after that only the statics flag can change. Collections pass through by reference,
 * so the builder's caller, the built object and getter callers all share the same lists and maps.
 * Any builder value left unset becomes null on the built object.
 */
package com.renvetro.rio.registry.ui;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * A helper class to hold basic information for a registered flow to be rendered 
 * in UI
 *
 */
public class SimpleRegistration implements Serializable {
		
	private static final long serialVersionUID = 1L;
	
	private final String flowName;
	private final ArrayList<SimpleClientKey> clientKeys;
	private final String applicationName;
	private final String assetClass;
	private final String region;
	private final String instrumentType;
	private final String msgType;
	private final String clientType;
	private final Map<String, ArrayList<String>> relatedClientKeys;
	private final Map<String, ArrayList<String>> odacKeys;
	private final Map<String, ArrayList<String>> yumeKeys;
	private final ArrayList<String> editors;
	/**
	 * Holds already formatted text, not epoch millis, because the builder keeps only the formatted
	 * string.
	 */
	private final String lastModifiedTimeStamp;
	/**
	 * This is the only non-final field, because the builder never sets it and it stays writable
	 * after build().
	 */
	private String umbStaticsFlag;
	
	/**
	 * A simple builder to construct complex objects with many arguments
	 *
	 */
	public static class Builder {
		/**
		 * Every builder field starts as null. Each setter returns this, so calls can chain in any
		 * order, and calling a setter again for the same field replaces the earlier value.
		 */
		private String flowName;
		private ArrayList<SimpleClientKey> clientKeys;
		private String applicationName;
		private String assetClass;
		private String region;
		private String instrumentType;
		private String msgType;
		private String clientType;
		private Map<String, ArrayList<String>> relatedClientKeys;
		private Map<String, ArrayList<String>> odacKeys;
		private Map<String, ArrayList<String>> yumeKeys;
		private ArrayList<String> editors;
		private String lastModifiedTimeStamp;
		
		public Builder flowName(final String flowName) {
			this.flowName = flowName;
			return this;
		}
		public Builder clientKeys(final ArrayList<SimpleClientKey> clientKeys) {
			this.clientKeys = clientKeys;
			return this;
		}
		public Builder assetClass(final String assetClass) {
			this.assetClass = assetClass;
			return this;
		}
		public Builder applicationName(final String applicationName) {
			this.applicationName = applicationName;
			return this;
		}
		public Builder region(final String region) {
			this.region = region;
			return this;
		}
		public Builder instrumentType(final String instrumentType) {
			this.instrumentType = instrumentType;
			return this;
		}
		public Builder msgType(final String msgType) {
			this.msgType = msgType;
			return this;
		}
		public Builder clientType(final String clientType) {
			this.clientType = clientType;
			return this;
		}
		public Builder relatedClientKeys(final Map<String, ArrayList<String>> relatedClientKeys) {
			this.relatedClientKeys = relatedClientKeys;
			return this;
		}
		
		public Builder odacKeys(final Map<String, ArrayList<String>> odacKeys) {
			this.odacKeys = odacKeys;
			return this;
		}
		
		public Builder yumeKeys(final Map<String, ArrayList<String>> yumeKeys) {
			this.yumeKeys = yumeKeys;
			return this;
		}
		
		public Builder editors(final ArrayList<String> editors) {
			this.editors = editors;
			return this;
		}
		
		public Builder lastModifiedTimeStamp(final Long lastModifiedTimeStamp) {
			// A new formatter is made for each call and uses the JVM default time zone and locale.
			// For example, 0 in a UTC zone with an English locale gives 01-Jan-1970 00:00:00. A
			// null argument throws NullPointerException when it is unboxed for the Date
			// constructor.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Date date = new Date(lastModifiedTimeStamp);
			this.lastModifiedTimeStamp = dateFormatter.format(date);
			return this;
		}
		
		
		/**
		 * Each call makes a new instance from the builder's current state, so one builder can
		 * produce several registrations that share the same collection references.
		 */
		public SimpleRegistration build() {
			return new SimpleRegistration(this);
		}
	}
	
	/**
	 * Assigns each builder field directly, with no copying or null checks, so a null or shared
	 * collection passes straight through.
	 */
	protected SimpleRegistration(final Builder builder) {
		this.flowName = builder.flowName;
		this.clientKeys = builder.clientKeys;
		this.applicationName = builder.applicationName;
		this.assetClass = builder.assetClass;
		this.region = builder.region;
		this.instrumentType = builder.instrumentType;
		this.msgType = builder.msgType;
		this.clientType = builder.clientType;
		this.relatedClientKeys = builder.relatedClientKeys;
		this.odacKeys = builder.odacKeys;
		this.yumeKeys = builder.yumeKeys;
		this.editors = builder.editors;
		this.lastModifiedTimeStamp = builder.lastModifiedTimeStamp;
		this.umbStaticsFlag="No";		//default. Can be overwritten by  the setter
	}
	
	public void setUmbStaticsFlag(String umbStaticsFlag) {
		this.umbStaticsFlag = umbStaticsFlag;
	}
	
	public String getUmbStaticsFlag() {
		return umbStaticsFlag;
	}
	
	public String getFlowName() {
		return flowName;
	}
	/**
	 * Returns the stored list itself, so changing it changes this registration and any other built
	 * from the same list.
	 */
	public ArrayList<SimpleClientKey> getClientKeys() {
		return clientKeys;
	}
	public String getApplicationName() {
		return applicationName;
	}
	
	public String getAssetClass() {
		return assetClass;
	}
	public String getRegion() {
		return region;
	}
	public String getInstrumentType() {
		return instrumentType;
	}
	public String getMsgType() {
		return msgType;
	}
	public Map<String, ArrayList<String>> getRelatedClientKeys() {
		return relatedClientKeys;
	}
	
	public ArrayList<String> getEditors() {
		return editors;
	}
	public String getLastModifiedTimeStamp() {
		return lastModifiedTimeStamp;
	}
	
	public Map<String, ArrayList<String>> getOdacKeys() {
		return odacKeys;
	}
	public Map<String, ArrayList<String>> getYumeKeys() {
		return yumeKeys;
	}
	
	public String getClientType() {
		return clientType;
	}
		
}
