/*
 * Base for flow registrations, holding the fields every kind shares: format version, meta tags,
 * application and client info, per-environment data source lists, last user and extended fields.
 * Subclasses provide the group key and the map form. Data source reads return read-only views,
 * while add and remove change the stored lists in place.
 */
package com.renvetro.rio.registry.data.expansion;

import com.renvetro.rio.registry.data.ApplicationInfo;
import com.renvetro.rio.registry.data.ClientInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FlowRegistration  implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Map keys shared with subclasses' toMap and map decoding.
	 */
	public static final String KEY_DATA_SOURCES = "dataSources";
	public static final String KEY_CLIENT_INFO = "clientInfo";
	public static final String KEY_APPLICATION_INFO = "applicationInfo";
	public static final String KEY_META_TAGS = "metaTags";
	public static final String KEY_FORMAT_VERSION = "formatVersion";
	public static final String KEY_LAST_USER = "lastUser";
	public static final String KEY_EXTENDED_FIELDS = "extendedFields";


	protected int formatVersion;
	protected Collection<String> metaTags;
	protected ApplicationInfo applicationInfo;
	protected ClientInfo clientInfo;
	/**
	 * Each environment maps to a list of data sources; add and remove operate on these lists
	 * directly.
	 */
	protected Map<Environment, List<DataSource>> dataSources;
	protected String lastUser = "";
	protected Map<String, String> extendedFields;


	public Map<String, String>  getExtendedFields() {
		return this.extendedFields;
	}

	public void setExtendedFields(Map<String, String> extendedFields) {
		this.extendedFields = extendedFields;
	}

	public abstract String getGroupKey();

	public int getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(int formatVersion) {
		this.formatVersion = formatVersion;
	}

	public Collection<String> getMetaTags() {
		return metaTags;
	}

	public void setMetaTags(Collection<String> metaTags) {
		this.metaTags = metaTags;
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	public  void setDataSources(
			Map<Environment, List<DataSource>> dataSources) {
		this.dataSources = dataSources;
	}

	/**
	 * Returns a read-only view, so later changes through addDataSourceFor still show through it; a
	 * null map yields an empty map.
	 */
	public  Map<Environment, List<DataSource>> getAllDataSources() {
		if(dataSources == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(dataSources);
	}
	
	/**
	 * An environment with no list yields an empty list, not null.
	 */
	public  List<DataSource> getDataSourcesFor(Environment env){
		List<DataSource> dataSourceList = dataSources.get(env);
		if(dataSourceList == null) {
			dataSourceList = Collections.emptyList();
		} else {
			dataSourceList = Collections.unmodifiableList(dataSourceList);
		}
		return dataSourceList;
	}
	
	/**
	 * Appends in place to the list already stored for env, which may be the list handed to the
	 * builder. Otherwise it stores a new ArrayList holding just this data source.
	 */
	public  void addDataSourceFor(Environment env, DataSource dataSource) {
		List<DataSource> dataSourceList = dataSources.get(env);
		if(dataSourceList != null) {
			dataSourceList.add(dataSource);
		} else {
			dataSourceList = new ArrayList<DataSource>();
			dataSourceList.add(dataSource);
			dataSources.put(env, dataSourceList);
		}
	}
	
	/**
	 * Removes and returns only the first data source whose client key equals clientKey. Returns
	 * null when none matches or env has no list.
	 */
	public DataSource removeDataSourceFor(Environment env, String clientKey) {
		List<DataSource> dataSourceList = dataSources.get(env);
		if(dataSourceList != null) {
			for(int i=0;i<dataSourceList.size();i++) {
				if(dataSourceList.get(i).getClientKey().equals(clientKey)) {
					return dataSourceList.remove(i);
				}
			}
			return null;
		}
		return null;
	}

	public String getLastUser() {
		return lastUser;
	}

	public void setLastUser(String lastUser) {
		this.lastUser = lastUser;
	}

	public abstract Map<String, Object> toMap();

}
