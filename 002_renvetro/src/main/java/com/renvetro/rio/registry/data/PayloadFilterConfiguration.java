/*
 * Stores a publisher name, an optional filter value and an ordered key-value map, bound to XML as
 * payload-filter-configuration. toMap and the nested Builder convert to and from a plain map keyed
 * by the three KEY_ constants, and getConfiguration hands out only a read-only view of the
 * entries.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "payload-filter-configuration")
public class PayloadFilterConfiguration implements Serializable {
	
	public static final String KEY_CONFIGURATION = "configuration";
	public static final String KEY_FILTER_DUMMY_VALUE = "filterDummyValue";
	public static final String KEY_PUBLISHER_NAME = "publisherName";
	
	@XmlElement(name = "publisher-name")
	private String publisherName;

	@XmlElement(name = "filter-dummy-value", required = false)
	private String filterDummyValue;

	@XmlElementWrapper(name = "entries", required = false)
	private LinkedHashMap<String, String> configuration;

	public PayloadFilterConfiguration() {
	}

	public PayloadFilterConfiguration(final String publisherName,
			final String filterDummyValue, final LinkedHashMap<String, String> configuration) {
		this.publisherName = publisherName;
		this.filterDummyValue = filterDummyValue;
		this.configuration = configuration;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getFilterDummyValue() {
		return filterDummyValue;
	}

	/**
	 * Returns null when no entries were read; otherwise it returns a read-only view backed by the
	 * stored map.
	 */
	public final Map<String, String> getConfiguration() {
		if (configuration == null) {
			return null;
		} else {
			return Collections.unmodifiableMap(configuration);
		}
	}

	/**
	 * True whenever the map exists, even if empty; it tests presence, not size.
	 */
	public final boolean hasEntries() {
		if (configuration != null) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the configuration map itself into the result, not a copy, so changing that map through
	 * the result also changes this object; null fields are stored as null values.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(KEY_PUBLISHER_NAME, publisherName);
		dataMap.put(KEY_FILTER_DUMMY_VALUE, filterDummyValue);
		dataMap.put(KEY_CONFIGURATION, configuration);
		return dataMap;
	}

	public static class Builder {
		/**
		 * Kept as given, with no copy, and read only when build runs.
		 */
		private final Map<String, Object> dataMap;

		public Builder(final Map<String, Object> dataMap) {
			this.dataMap = dataMap;
		}

		@SuppressWarnings("unchecked")
		public PayloadFilterConfiguration build() {
			PayloadFilterConfiguration payloadConfig = new PayloadFilterConfiguration();
			// Unchecked cast to LinkedHashMap: a value of another Map type under this key, such as
			// a HashMap, throws ClassCastException, while output from toMap round-trips because it
			// stores the field's own LinkedHashMap.
			payloadConfig.configuration = (LinkedHashMap<String, String>) dataMap.get(KEY_CONFIGURATION);
			payloadConfig.filterDummyValue = (String) dataMap.get(KEY_FILTER_DUMMY_VALUE);
			payloadConfig.publisherName = (String) dataMap.get(KEY_PUBLISHER_NAME);
			return payloadConfig;
		}
	}
}
