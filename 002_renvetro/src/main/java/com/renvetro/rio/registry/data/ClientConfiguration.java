/*
 * Carries client settings, a list of payload filter configurations and two interval values kept as
 * strings, and converts them between XML bound by JAXB and a map keyed by the public KEY_
 * constants. toMap turns each filter into a map through the filter's own toMap and stores those
 * maps in an ArrayList. The nested Builder reads that list, rebuilds each filter through
 * PayloadFilterConfiguration.Builder, and fills a new instance through the setters. The interval
 * strings pass through both conversions unparsed.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "client-configuration")
public class ClientConfiguration implements Serializable
{

	public static final String KEY_REPORT_INTERVAL = "reportInterval";
	public static final String KEY_HEARTBEAT_INTERVAL = "heartbeatInterval";
	public static final String KEY_PAYLOAD_FILTER_CONFIGURATION_DATA_MAP_SET = "payloadFilterConfigurationDataMapSet";

	/**
	 * The wrapper puts all filters inside one payload-filter-list element, with one
	 * payload-filter-configuration child per filter. Both intervals may be absent from the XML,
	 * and they then stay null.
	 */
	@XmlElementWrapper(name = "payload-filter-list")
	@XmlElement(name = "payload-filter-configuration")
	private ArrayList<PayloadFilterConfiguration> payloadFilterConfigurationSet;

	@XmlElement(name = "heartbeat-interval", required = false)
	private String heartbeatInterval;

	@XmlElement(name = "report-interval", required = false)
	private String reportInterval;

	public ClientConfiguration()
	{
	}

	public ClientConfiguration(ArrayList<PayloadFilterConfiguration> payloadFilterConfigurationSet,
			String heartbeatInterval, String reportInterval)
	{
		super();
		this.payloadFilterConfigurationSet = payloadFilterConfigurationSet;
		this.heartbeatInterval = heartbeatInterval;
		this.reportInterval = reportInterval;
	}

	public void setPayloadFilterConfigurationSet(ArrayList<PayloadFilterConfiguration> payloadFilterConfigurationSet)
	{
		this.payloadFilterConfigurationSet = payloadFilterConfigurationSet;
	}

	public void setHeartbeatInterval(String heartbeatInterval)
	{
		this.heartbeatInterval = heartbeatInterval;
	}

	public void setReportInterval(String reportInterval)
	{
		this.reportInterval = reportInterval;
	}

	/**
	 * Returns a read-only view of the stored list, or null when none was set. The setter keeps the
	 * caller's list itself, so changes made through that reference still show here.
	 */
	public final List<PayloadFilterConfiguration> getPayloadFilterConfiguration()
	{
		if (null != payloadFilterConfigurationSet)
			return Collections.unmodifiableList(payloadFilterConfigurationSet);
		return null;
	}

	public String getHeartbeatInterval()
	{
		return heartbeatInterval;
	}

	public String getReportInterval()
	{
		return reportInterval;
	}

	public Map<String, Object> toMap()
	{
		Map<String, Object> dataMap = new HashMap<>();

		// This list is built even when no filters are set, so the key always maps to a list,
		// possibly empty, and never to null.
		ArrayList<Map<String, Object>> payloadFilterConfigurationDataMapSet = new ArrayList<>();

		if (null != payloadFilterConfigurationSet)
			for (PayloadFilterConfiguration payloadFilterConfiguration : payloadFilterConfigurationSet)
				payloadFilterConfigurationDataMapSet.add(payloadFilterConfiguration.toMap());

		dataMap.put(KEY_PAYLOAD_FILTER_CONFIGURATION_DATA_MAP_SET, payloadFilterConfigurationDataMapSet);
		dataMap.put(KEY_HEARTBEAT_INTERVAL, heartbeatInterval);
		dataMap.put(KEY_REPORT_INTERVAL, reportInterval);

		return dataMap;
	}

	public static class Builder
	{

		private final Map<String, Object> dataMap;

		public Builder(Map<String, Object> dataMap)
		{
			this.dataMap = dataMap;
		}

		public ClientConfiguration build()
		{
			ClientConfiguration clientConfiguration = new ClientConfiguration();
			clientConfiguration.setHeartbeatInterval((String) dataMap.get(KEY_HEARTBEAT_INTERVAL));
			clientConfiguration.setReportInterval((String) dataMap.get(KEY_REPORT_INTERVAL));

			// The value must be an ArrayList, as toMap produces; any other List type under this
			// key throws ClassCastException. A missing key gives null and an empty filter list.
			ArrayList<Map<String, Object>> payloadFilterConfigurationDataMapSet = (ArrayList<Map<String, Object>>) dataMap
					.get(KEY_PAYLOAD_FILTER_CONFIGURATION_DATA_MAP_SET);
			ArrayList<PayloadFilterConfiguration> transformedPayloadFilterConfigurationSet = new ArrayList<>();

			if (null != payloadFilterConfigurationDataMapSet)
				for (Map<String, Object> map : payloadFilterConfigurationDataMapSet)
				{
					PayloadFilterConfiguration filterConfig = new PayloadFilterConfiguration.Builder(map).build();
					transformedPayloadFilterConfigurationSet.add(filterConfig);
				}

			// The result always has a non-null filter list, so a round trip through toMap and
			// Builder turns an unset list into an empty one.
			clientConfiguration.setPayloadFilterConfigurationSet(transformedPayloadFilterConfigurationSet);

			return clientConfiguration;
		}

	}
}
