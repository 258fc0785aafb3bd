/*
 * Holds one publisher's flow registration: its publisher group key, cluster id, main flow and
 * optional virtual flows, plus the application info, client info and per-environment data source
 * lists kept by the base class. The Builder works in two modes. Built from a group key, its fields
 * are set fluently and checked in build(). Built from a map, build() decodes the map produced by
 * toMap back into nested objects and then passes them through the first mode, so the same checks
 * apply. toMap flattens every nested object into plain maps under the KEY_ constants.
 */
package com.renvetro.rio.registry.data.expansion;

import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.ApplicationInfo;
import com.renvetro.rio.registry.data.ClientInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlowPublisherRegistration extends FlowRegistration {

	/**
	 * These keys are written by toMap and read by the map-based builder, so a key renamed here
	 * changes both sides together.
	 */
	public static final String KEY_VIRTUAL_FLOWS = "virtualFlows";
	public static final String KEY_FLOW = "flow";
	public static final String KEY_PUBLISHER_GROUP_KEY = "publisherGroupKey";
	public static final String KEY_CLUSTER_ID = "clusterId";
	private static final long serialVersionUID = 1L;


	private String publisherGroupKey;
	private String clusterId;
	private Flow flow;
	private Collection<Flow> virtualFlows;

	/**
	 * Assigns the builder's references directly, so the collections and maps given to the builder
	 * are the same objects this registration holds and later mutates.
	 */
	public FlowPublisherRegistration(FlowPublisherRegistration.Builder build) {
		this.publisherGroupKey = build.publisherGroupKey;
		this.formatVersion = build.formatVersion;
		this.metaTags = build.metaTags;
		this.applicationInfo = build.applicationInfo;
		this.clientInfo = build.clientInfo;
		this.dataSources = build.dataSources;
		this.flow = build.flow;
		this.virtualFlows = build.virtualFlows;
		this.clusterId = build.clusterId;
		this.lastUser = build.lastUser;
		this.extendedFields = build.extendedFields;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The extendedFields section is left out entirely when the map is null, rather than
		// printed as null.
		String extendedFieldsStr = extendedFields != null ? "extendedFields=" + extendedFields.toString() + "\n" : "";
		sb.append("FlowPublisherRegistration: \n{Publisher Group Key = ").append(publisherGroupKey)
				.append(" \n, format version = ").append(formatVersion)
				.append("\nlastUser=")
				.append(lastUser).append("\n")
				.append(" \n, Cluster Id = ").append(clusterId)
				.append(applicationInfo.toString())
				.append("\n")
				.append(clientInfo.toString())
				.append("\n")
				.append(flow.toString())
				.append("\n")
				.append(extendedFieldsStr);
		// A null list and an empty list both print "Virtual Flow list: null".
		if (virtualFlows != null && !virtualFlows.isEmpty()) {
			sb.append("Virtual Flow list: ");
			Iterator<Flow> flit = virtualFlows.iterator();
			while (flit.hasNext()) {
				Flow vf = flit.next();
				sb.append(vf.toString()).append("\n");
			}
			sb.append("\n");
		} else {
			sb.append("Virtual Flow list: null\n");
		}
		if (metaTags != null && !metaTags.isEmpty()) {
			sb.append("Meta Tag list: ");
			Iterator<String> tlit = metaTags.iterator();
			while (tlit.hasNext()) {
				sb.append(tlit.next()).append(", ");
			}
			sb.append("\n");
		}
		// Each environment entry ends with a blank line; an entry whose list is null prints only
		// its header.
		for(Map.Entry<Environment, List<DataSource>> dataSourceEnv : dataSources.entrySet()) {
			if(dataSourceEnv != null) {
				sb.append("Data Sources for ").append(dataSourceEnv.getKey()).append(" : ");
				if(dataSourceEnv.getValue() != null) {
					for(DataSource source :  dataSourceEnv.getValue()) {
						sb.append(source).append("\n");
					}
				}
			}
			sb.append("\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
	
	/**
	 * Supplies the base class's abstract group key from the publisher group key.
	 */
	public String getGroupKey() {
		return publisherGroupKey;
	}

	public void setPublisherGroupKey(String publisherGroupKey) {
		this.publisherGroupKey = publisherGroupKey;
	}

	public Flow getFlow() {
		return flow;
	}

	public void setFlow(Flow flow) {
		this.flow = flow;
	}
	
	public Collection<Flow> getVirtualFlows() {
        return virtualFlows;
    }

    public void setVirtualFlows(Collection<Flow> virtualFlows) {
        this.virtualFlows = virtualFlows;
    }
    
	public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    
    @Override
	public Map<String, Object> toMap() {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(KEY_FORMAT_VERSION, formatVersion);
		dataMap.put(KEY_META_TAGS, metaTags);
		dataMap.put(KEY_CLUSTER_ID, clusterId);
		dataMap.put(KEY_PUBLISHER_GROUP_KEY, publisherGroupKey);
		dataMap.put(KEY_APPLICATION_INFO, applicationInfo.toMap());
		dataMap.put(KEY_CLIENT_INFO, clientInfo.toMap());
		dataMap.put(KEY_LAST_USER, lastUser);
		dataMap.put(KEY_EXTENDED_FIELDS, extendedFields);
		// Data sources become environment name to client key to data source map. For example,
		// UMB_DEV holding data sources with client keys "a" and "b" becomes {env.toString(): {"a":
		// ..., "b": ...}}. Two data sources with the same client key in one environment collapse
		// to the later one.
		Map<String, Map<String, Map<String, Object>>> transformedDatasources = new HashMap<String, Map<String,Map<String, Object>>>();
		
		for(Environment env : dataSources.keySet()) {
			List<DataSource> dataSourceList = dataSources.get(env);
			Map<String, Map<String, Object>> transformedDataSourceMap = new HashMap<String,  Map<String, Object>>();
			for(DataSource dataSource : dataSourceList) {
				transformedDataSourceMap.put(dataSource.getClientKey(), dataSource.toMap());
			}
			transformedDatasources.put(env.toString(), transformedDataSourceMap);
		}
		dataMap.put(KEY_DATA_SOURCES, transformedDatasources);
		
		dataMap.put(KEY_FLOW, flow.toMap());
		// A null virtual flow collection is written as an empty list, so the map always carries a
		// list under KEY_VIRTUAL_FLOWS.
		Collection<Map<String, Object>> transformedVirtualFlows = new ArrayList<Map<String,Object>>();
		if(virtualFlows != null) {
		    for(Flow flow :  virtualFlows) {
                transformedVirtualFlows.add(flow.toMap());
            }
		}
		dataMap.put(KEY_VIRTUAL_FLOWS, transformedVirtualFlows);
		return dataMap;
	}

	/**
	 * Validating builder; the two constructors select the mode build() uses.
	 */
	public static class Builder{
		private String publisherGroupKey = null;
		private int formatVersion;
		private Collection<String> metaTags;
		private String clusterId;
		private ApplicationInfo applicationInfo;
		private ClientInfo clientInfo;
		private Map<Environment, List<DataSource>> dataSources = null;
		private Flow flow;
		private Collection<Flow> virtualFlows;
		/**
		 * Non-null only when the map constructor was used; build() then ignores every other
		 * builder field.
		 */
		private Map<String, Object> dataMap = null;
		private String lastUser;
		private Map<String, String> extendedFields;

		public Builder(Map<String, Object> dataMap) {
			this.dataMap = dataMap;
		}
		/**
		 * The LinkedHashMap keeps environments in the order their add methods were called, which
		 * sets the order toString prints them in.
		 */
		public Builder(String publisherGroupKey) {
			this.publisherGroupKey = publisherGroupKey;
			this.dataSources = new LinkedHashMap<Environment, List<DataSource>>();
		}
		public FlowPublisherRegistration.Builder clusterId(String clusterId) {
			this.clusterId = clusterId;
			return this;
		}
		public FlowPublisherRegistration.Builder metaTags(Collection<String> metaTags) {
			this.metaTags = metaTags;
			return this;
		}
		public FlowPublisherRegistration.Builder formatVersion(int formatVersion) {
			this.formatVersion = formatVersion;
			return this;
		}
		public FlowPublisherRegistration.Builder applicationInfo(ApplicationInfo applicationInfo) {
			this.applicationInfo = applicationInfo;
			return this;
		}
		public FlowPublisherRegistration.Builder clientInfo(ClientInfo clientInfo) {
			this.clientInfo = clientInfo;
			return this;
		}
		public FlowPublisherRegistration.Builder flow(Flow flow) {
			this.flow = flow;
			return this;
		}
		public FlowPublisherRegistration.Builder virtualFlows(Collection<Flow> virtualFlows) {
            this.virtualFlows = virtualFlows;
            return this;
        }

		/**
		 * Each add method replaces any list already stored for its environment rather than
		 * appending to it.
		 */
		public FlowPublisherRegistration.Builder addDevPublisherDataSourceList(
				List<DataSource> dataSourceList) {
			this.dataSources.put(Environment.UMB_DEV, dataSourceList);
			return this;
		}
		public FlowPublisherRegistration.Builder addUatPublisherDataSourceList(
				List<DataSource> dataSourceList) {
			this.dataSources.put(Environment.UMB_UAT, dataSourceList);
			return this;
		}
		public FlowPublisherRegistration.Builder addPrdPublisherDataSourceList(
				List<DataSource> dataSourceList) {
			this.dataSources.put(Environment.UMB_PRD, dataSourceList);
			return this;
		}
		public FlowPublisherRegistration.Builder addDevOdacDataSourceList(List<DataSource> dataSourceList) {
			this.dataSources.put(Environment.ODAC_DEV, dataSourceList);
			return this;
		}
		public FlowPublisherRegistration.Builder addUatOdacDataSourceList(List<DataSource> dataSourceList) {
			this.dataSources.put(Environment.ODAC_UAT, dataSourceList);
			return this;
		}
		public FlowPublisherRegistration.Builder addPrdOdacDataSourceList(List<DataSource> dataSourceList) {
			this.dataSources.put(Environment.ODAC_PRD, dataSourceList);
			return this;
		}
		public FlowPublisherRegistration.Builder addDevYumeDataSourceList(List<DataSource> dataSourceList) {
            this.dataSources.put(Environment.YUME_DEV, dataSourceList);
            return this;
        }
		public FlowPublisherRegistration.Builder addUatYumeDataSourceList(List<DataSource> dataSourceList) {
            this.dataSources.put(Environment.YUME_UAT, dataSourceList);
            return this;
        }
		public FlowPublisherRegistration.Builder addPrdYumeDataSourceList(List<DataSource> dataSourceList) {
            this.dataSources.put(Environment.YUME_PRD, dataSourceList);
            return this;
        }
		/**
		 * Replaces the whole map, discarding lists added earlier through the add methods; used
		 * when decoding a map.
		 */
		protected Builder dataSources(Map<Environment, List<DataSource>> dataSources) {
			this.dataSources = dataSources;
			return this;
		}
		
		public Builder lastUser(String lastUser) {
			this.lastUser = lastUser;
			return this;
		}
		public Builder extendedFields(Map<String, String> extendedFields){
			this.extendedFields = extendedFields;
			return this;
		}
		/**
		 * Checks run in this order and the first failure throws. Group key, application info,
		 * client info, at least one data source environment and the flow are required. Meta tags,
		 * cluster id, virtual flows, last user and extended fields may stay null.
		 */
		public FlowPublisherRegistration build() {
			if(dataMap == null) {
				if(publisherGroupKey ==null || publisherGroupKey.isEmpty()) {
					throw new RegistryServiceException("Publisher Group Key is empty");
				}
				if(applicationInfo == null) {
					throw new RegistryServiceException("Application Info is null");
				}
				if(clientInfo == null) {
					throw new RegistryServiceException("ClientInfo is null");
				}
				if(dataSources == null || dataSources.isEmpty()) {
					throw new RegistryServiceException("DataSources is null or empty");
				}
				if(flow == null) {
					throw new RegistryServiceException("Flow is null");
				}
				return new FlowPublisherRegistration(this);
			} else {
				// Map mode skips the checks here only because the decoding path below ends in a
				// second build() on a key-based builder.
				return buildFlowRegistrationFromMap(dataMap);
			}
		}

		/**
		 * Reads each key with an unchecked cast, rebuilds application info, client info and every
		 * flow with their own map builders, and decodes data sources through
		 * FlowSubscriberRegistration.Builder.buildDataSources. Chaining into a group-key builder
		 * reapplies build()'s checks. For example, a map with no publisherGroupKey entry fails
		 * with "Publisher Group Key is empty".
		 */
		private FlowPublisherRegistration buildFlowRegistrationFromMap(
				Map<String, Object> dataMap) {
			String publisherGroupKey = (String)dataMap.get(KEY_PUBLISHER_GROUP_KEY);
			Collection<String> metaTags = (Collection<String>)dataMap.get(KEY_META_TAGS);
			Integer formatVersion = (Integer) dataMap.get(KEY_FORMAT_VERSION);
			String lastUser = (String)dataMap.get(KEY_LAST_USER);
			Map<String, String> newFields = (Map<String, String>)dataMap.get(KEY_EXTENDED_FIELDS);
			String clusterId = (String)dataMap.get(KEY_CLUSTER_ID);
			Map<String, Object> applicationInfoDataMap = (Map<String, Object>)dataMap.get(KEY_APPLICATION_INFO);
			ApplicationInfo applicationInfo = new ApplicationInfo.Builder(applicationInfoDataMap).build();
			Map<String, Object> clientInfoDataMap = (Map<String, Object>)dataMap.get(KEY_CLIENT_INFO);
			ClientInfo clientInfo = new ClientInfo.Builder(clientInfoDataMap).build();
			Flow flow = buildFlowFromMap((Map<String, Object>)dataMap.get(KEY_FLOW));
			Collection<Map<String, Object>> virtualFlowsDataMap = (Collection<Map<String, Object>>) dataMap.get(KEY_VIRTUAL_FLOWS);
			// Each entry of the virtual flow list is decoded in order into a new ArrayList.
			Collection<Flow> virtualFlows = new ArrayList<Flow>();
			for(Map<String, Object> flowMap : virtualFlowsDataMap) {
                virtualFlows.add(buildFlowFromMap(flowMap));
            }
			
			return new FlowPublisherRegistration.Builder(publisherGroupKey)
					.flow(flow).virtualFlows(virtualFlows).metaTags(metaTags).applicationInfo(applicationInfo)
					.clientInfo(clientInfo).formatVersion(formatVersion).clusterId(clusterId)
					.dataSources(FlowSubscriberRegistration.Builder.buildDataSources(dataMap)).lastUser(lastUser)
					.extendedFields(newFields)
					.build();
		}

		private Flow buildFlowFromMap(Map<String, Object> dataMap) {
			return new Flow.Builder(dataMap).build();
		}
		
	}

	/**
	 * Only the first data source in the environment's list is inspected, and the workflow is
	 * compared by identity. The result is null for a non-Yume environment, a missing or empty
	 * list, a first entry that is not a YumeDataSource, or a different workflow.
	 */
	public YumeDataSource getYumeDataSource(Environment env, DataSource.DataSourceWorkFlow workflow) {
		if(env.isYumeEnv()) {
			List<DataSource> dataSourceList = dataSources.get(env);
			if(dataSourceList != null && dataSourceList.size()>=1  && dataSourceList.get(0) instanceof YumeDataSource) {
				YumeDataSource yumeDataSource = (YumeDataSource)dataSourceList.get(0);
				if(yumeDataSource.getDataSourceWorkFlow() == workflow) {
					return yumeDataSource;
				}
			}
		}
		
		return null;
	}



}
