/*
 * Abstract base for a registry data source such as a publisher or subscriber. It holds the
 * source's identity, workflow state, environment, host and user details, and two string maps.
 * toMap flattens the fields into a string-keyed map and stores the enums by name. The protected
 * static get...FromMap helpers read each entry back by the same keys, turning enum names back with
 * valueOf. Only clientKey, type, workflow and the two maps can change after construction.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The class represents a data source/destination that is either
 * publisher or subscriber.
 *
 */
public abstract class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * List of different type of Data Sources.
     */
    public static enum DataSourceType
    {
        PUBLISHER, SUBSCRIBER, ODAC, YUME
    }

    /**
     * List of Data Source workflow status.
     */
    public static enum DataSourceWorkFlow
    {
        ENABLED, DISABLED
    }

    /**
     * Key for accessing client key from and to map.
     */
    public static final String KEY_CLIENT_KEY = "clientKey";
    /**
     * Key for accessing data source type from and to map.
     */
    public static final String KEY_DATA_SOURCE_TYPE = "dataSourceType";

    /**
     * Key for accessing data source Work Flow Status Type from and to map.
     */
    public static final String KEY_DATA_SOURCE_WORK_FLOW = "dataSourceWorkFlow";

    /**
     * Key for accessing data source environment type from and to map.
     */
    public static final String KEY_ENVIRONMENT = "environment";

    /**
     * Key for accessing host name regarding to data source from and to map.
     */
    public static final String KEY_HOST_NAME = "hostName";
    /**
     * Key for accessing user name regarding to data source from and to map.
     */
    public static final String KEY_USER_NAME = "userName";
    /**
     * Key for accessing Expected Volume from and to map.
     */
    public static final String KEY_EXPECTED_VOLUME = "expectedVolume";
    /**
     * Key for accessing Release Date from and to map.
     */
    public static final String KEY_RELEASE_DATE = "releaseDate";
    /**
     * Key for accessing configuration from and to map.
     */
    public static final String KEY_CONFIGURATION = "configuration";

    /**
     * Key for accessing extendedFields from and to map.
     */
    public static final String KEY_EXTENDED_FIELDS = "dataSourceExtendedFields";

    private String clientKey;

    private DataSourceType dataSourceType;

    private DataSourceWorkFlow dataSourceWorkFlow;

    /**
     * Final like hostName, userName, releaseDate and expectedVolume: each is set once by a
     * constructor and has no setter.
     */
    private final Environment environment;

    private final String hostName;

    private final String userName;

    private final String releaseDate;

    private final String expectedVolume;

    /**
     * The constructors store the caller's map by reference, so it stays shared; setConfiguration
     * instead stores an unmodifiable view.
     */
    private Map<String, String> configuration;

    /**
     * Only the ten-argument constructor and setExtendedFields set it; otherwise it stays null, and
     * toString then omits it.
     */
    private Map<String, String> extendedFields;

    /**
     * Leaves extendedFields null; otherwise identical to the ten-argument constructor.
     */
    public DataSource(String clientKey, DataSourceType dataSourceType, DataSourceWorkFlow dataSourceWorkFlow,
            Environment environment, String hostName, String userName, String releaseDate, String expectedVolume,
            Map<String, String> configuration) {
        super();
        this.clientKey = clientKey;
        this.dataSourceType = dataSourceType;
        this.dataSourceWorkFlow = dataSourceWorkFlow;
        this.environment = environment;
        this.hostName = hostName;
        this.userName = userName;
        this.releaseDate = releaseDate;
        this.expectedVolume = expectedVolume;
        this.configuration = configuration;
    }

    public DataSource(String clientKey, DataSourceType dataSourceType, DataSourceWorkFlow dataSourceWorkFlow,
            Environment environment, String hostName, String userName, String releaseDate, String expectedVolume,
            Map<String, String> configuration, Map<String, String> extendedFields)
    {
        super();
        this.clientKey = clientKey;
        this.dataSourceType = dataSourceType;
        this.dataSourceWorkFlow = dataSourceWorkFlow;
        this.environment = environment;
        this.hostName = hostName;
        this.userName = userName;
        this.releaseDate = releaseDate;
        this.expectedVolume = expectedVolume;
        this.configuration = configuration;
        this.extendedFields = extendedFields;
    }

    /**
     * Client key, type and workflow can change after construction; toMap and toString always
     * reflect the current values.
     */
    public void setClientKey(String key)
    {
        this.clientKey = key;
    }

    public String getClientKey()
    {
        return clientKey;
    }

    public void setDataSourceType(DataSourceType dataSourceType)
    {
        this.dataSourceType = dataSourceType;
    }

    public DataSourceType getDataSourceType()
    {
        return dataSourceType;
    }

    public void setDataSourceWorkFlow(DataSourceWorkFlow dataSourceWorkFlow)
    {
        this.dataSourceWorkFlow = dataSourceWorkFlow;
    }

    public DataSourceWorkFlow getDataSourceWorkFlow()
    {
        return dataSourceWorkFlow;
    }

    public Environment getEnvironment()
    {
        return environment;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getReleaseDate()
    {
        return releaseDate;
    }

    public String getExpectedVolume()
    {
        return expectedVolume;
    }

    public void setConfiguration(Map<String, String> configuration)
    {
        // A null argument throws NullPointerException from Collections.unmodifiableMap.
        this.configuration = Collections.unmodifiableMap(configuration);
    }

    public Map<String, String> getConfiguration()
    {
        // Null only when a constructor received null; an empty map is returned instead.
        if ( configuration != null) {
            return Collections.unmodifiableMap(configuration);
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public String toString()
    {
        // Append extended fields string if exists else it will be empty
        String extendedFieldsStr = extendedFields != null ? new StringBuilder().append("\n").append(
                "dataSourceExtendedFields=").append(extendedFields.toString()).toString() : "";

        // Prints each field on its own line. The configuration map prints as null when unset, and
        // the extended-fields line comes after the closing brace.
        StringBuilder sb = new StringBuilder();
        sb.append("DataSource {").append("Client Key = ").append(clientKey).append("\n dataSourceType = ").append(
                dataSourceType).append("\n dataSourceWorkFlow = ").append(dataSourceWorkFlow).append(
                "\n environment = ").append(environment).append("\n hostName = ").append(hostName).
                append("\n userName = ").append(userName).append("\n releaseDate = ").append(releaseDate).append(
                "\n expectedVolume = ").append(expectedVolume).append("\n configuration = ").
                append(configuration != null ? configuration.toString() : "null").append("}").
                append(extendedFieldsStr).append("\n");

        return sb.toString();
    }

    /**
     * Convert data source object to the map
     *
     * @return map of data source fields
     */
    public Map<String, Object> toMap()
    {
        // The two maps go in as the same objects this instance holds, and the enum fields as their
        // constant names, for example PUBLISHER.
        Map<String, Object> dataMap = new HashMap<>();

        dataMap.put(KEY_CLIENT_KEY, clientKey);
        dataMap.put(KEY_CONFIGURATION, configuration);
        // dataSourceType, dataSourceWorkFlow and environment are dereferenced, so a null in any of
        // them makes toMap throw NullPointerException.
        dataMap.put(KEY_DATA_SOURCE_TYPE, dataSourceType.toString());
        dataMap.put(KEY_DATA_SOURCE_WORK_FLOW, dataSourceWorkFlow.toString());
        dataMap.put(KEY_ENVIRONMENT, environment.toString());
        dataMap.put(KEY_EXPECTED_VOLUME, expectedVolume);
        dataMap.put(KEY_HOST_NAME, hostName);
        dataMap.put(KEY_RELEASE_DATE, releaseDate);
        dataMap.put(KEY_USER_NAME, userName);
        // extendedFields is put even when null, so the key is always present in the map.
        dataMap.put(KEY_EXTENDED_FIELDS, extendedFields);
        return dataMap;
    }

    protected static String getClientKeyFromMap(Map<String, Object> dataMap)
    {
        // Returns null when the key is missing; a non-String value throws ClassCastException.
        return (String) dataMap.get(KEY_CLIENT_KEY);
    }

    protected static Map<String, String> getConfigurationFromMap(Map<String, Object> dataMap)
    {
        // The cast checks only that the value is a Map. Wrong key or value types surface later,
        // when entries are used.
        return (Map<String, String>) dataMap.get(KEY_CONFIGURATION);

    }

    protected static DataSourceType getDataSourceTypeFromMap(Map<String, Object> dataMap)
    {
        // valueOf needs the exact constant name that toMap wrote. A missing key passes null and
        // valueOf throws, and so does any unknown name.
        return DataSourceType.valueOf((String) dataMap.get(KEY_DATA_SOURCE_TYPE));
    }

    protected static DataSourceWorkFlow getDataSourceWorkFlowTypeFromMap(Map<String, Object> dataMap)
    {
        // Same lookup rule as the type: the stored value must be ENABLED or DISABLED.
        return DataSourceWorkFlow.valueOf((String) dataMap.get(KEY_DATA_SOURCE_WORK_FLOW));
    }

    protected static Environment getEnvironmentFromMap(Map<String, Object> dataMap)
    {
        // The String cast selects the enum's built-in valueOf(String), not the overload that takes
        // the infra Environment.
        return Environment.valueOf((String) dataMap.get(KEY_ENVIRONMENT));
    }

    protected static String getExpectedVolumeFromMap(Map<String, Object> dataMap)
    {
        return (String) dataMap.get(KEY_EXPECTED_VOLUME);
    }

    protected static String getHostNameFromMap(Map<String, Object> dataMap)
    {
        return (String) dataMap.get(KEY_HOST_NAME);
    }

    protected static String getUserNameFromMap(Map<String, Object> dataMap)
    {
        return (String) dataMap.get(KEY_USER_NAME);
    }

    protected static String getReleaseDateFromMap(Map<String, Object> dataMap)
    {
        return (String) dataMap.get(KEY_RELEASE_DATE);
    }

    /**
     * Returns the stored map itself, unlike getConfiguration. It may be null, and changes made by
     * the caller reach this instance.
     */
    public Map<String, String> getExtendedFields() {
        return extendedFields;
    }

    /**
     * Stores the map by reference without wrapping, so later changes to it show in toString and
     * toMap.
     */
    public void setExtendedFields(Map<String, String> extendedFields) {
        this.extendedFields = extendedFields;
    }

    protected static Map<String, String> getExtendedFieldsFromMap(Map<String, Object> dataMap)
    {
        return (Map<String, String>) dataMap.get(KEY_EXTENDED_FIELDS);
    }
}
