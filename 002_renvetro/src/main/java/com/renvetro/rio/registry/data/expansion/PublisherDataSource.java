package com.renvetro.rio.registry.data.expansion;

import com.renvetro.rio.registry.data.ClientConfiguration;
import com.renvetro.rio.registry.infra.Region;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class PublisherDataSource.
 */
public class PublisherDataSource extends DataSource implements Serializable {

    /** The Constant KEY_PAYLOAD_FILTER. */
    public static final String KEY_PAYLOAD_FILTER = "payloadFilter";
    
    /** The Constant KEY_ROUTE_CONFIG. */
    public static final String KEY_ROUTE_CONFIG = "routeConfig";
    
    /** The Constant KEY_BRIDGE_CONFIG. */
    public static final String KEY_BRIDGE_CONFIG = "bridgeConfig";
    
    /** The bridge config. */
    private Map<String, String> bridgeConfig;

    /** The route configuration per region. */
    private final Map<Region, Map<String, String>> routeConfig;

    /** The payload filter. */
    private ClientConfiguration payloadFilter;
    
    /**
     * A fixed value keeps serialized instances readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Instantiates a new publisher data source.
     *
     * @param clientKey the client key
     * @param dataSourceType the data source type
     * @param dataSourceWorkFlow the data source work flow
     * @param environment the environment
     * @param hostName the host name
     * @param userName the user name
     * @param releaseDate the release date
     * @param expectedVolume the expected volume
     * @param configuration the configuration
     * @param payloadFilter the payload filter
     */
    public PublisherDataSource(final String clientKey, final DataSourceType dataSourceType,
            final DataSourceWorkFlow dataSourceWorkFlow, final Environment environment, final String hostName,
                final String userName, final String releaseDate, final String expectedVolume,
                    final Map<String, String> configuration, final ClientConfiguration payloadFilter) {
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, releaseDate, expectedVolume, configuration);
        this.bridgeConfig = null;
        // Only this constructor guarantees a non-null routeConfig. It starts empty, and
        // bridgeConfig starts null.
        this.routeConfig = new HashMap<Region, Map<String, String>>();
        this.payloadFilter = payloadFilter;
    }

    /**
     * Instantiates a new publisher data source.
     *
     * @param clientKey the client key
     * @param dataSourceType the data source type
     * @param dataSourceWorkFlow the data source work flow
     * @param environment the environment
     * @param hostName the host name
     * @param userName the user name
     * @param releaseDate the release date
     * @param expectedVolume the expected volume
     * @param configuration the configuration
     * @param bridgeConfig the bridge config
     * @param routeConfig the route config
     * @param payloadFilter the payload filter
     */
    public PublisherDataSource(final String clientKey, final DataSourceType dataSourceType,
            final DataSourceWorkFlow dataSourceWorkFlow, final Environment environment, final String hostName, final String userName,
                final String releaseDate, final String expectedVolume, final Map<String, String> configuration,
                    final Map<String, String> bridgeConfig, final Map<Region, Map<String, String>> routeConfig,
                        final ClientConfiguration payloadFilter) {
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, releaseDate, expectedVolume, configuration);

        this.bridgeConfig = bridgeConfig;
        // The caller's map is kept by reference, so setRouteConfig writes into it. A null map here
        // makes getRouteConfig, setRouteConfig and toMap throw NullPointerException, though
        // toString prints "null".
        this.routeConfig = routeConfig;
        this.payloadFilter = payloadFilter;
    }        

    /**
     * Instantiates a new publisher data source.
     *
     * @param clientKey the client key
     * @param dataSourceType the data source type
     * @param dataSourceWorkFlow the data source work flow
     * @param environment the environment
     * @param hostName the host name
     * @param userName the user name
     * @param releaseDate the release date
     * @param expectedVolume the expected volume
     * @param configuration the configuration
     * @param bridgeConfig the bridge config
     * @param routeConfig the route config
     * @param payloadFilter the payload filter
     * @param extendedFields the extended fields
     */
    public PublisherDataSource(final String clientKey, final DataSourceType dataSourceType,
            final DataSourceWorkFlow dataSourceWorkFlow, final Environment environment, final String hostName, final String userName,
                final String releaseDate, final String expectedVolume, final Map<String, String> configuration,
                    final Map<String, String> bridgeConfig, final Map<Region, Map<String, String>> routeConfig,
                        final ClientConfiguration payloadFilter, final Map<String, String> extendedFields) {
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, releaseDate, 
                expectedVolume, configuration, extendedFields);

        this.bridgeConfig = bridgeConfig;
        this.routeConfig = routeConfig;
        this.payloadFilter = payloadFilter;
    }            

    /**
     * Provide a proper string representation of this object.
     *
     * @return the string
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        // Each optional part is printed as "null" when absent, so this works whichever constructor
        // was used.
        sb.append(super.toString()).append("bridgeConfig = ")
        .append(bridgeConfig != null ? bridgeConfig.toString() : "null").append("routeConfig = ")
        .append(routeConfig != null ? routeConfig.toString() : "null")
        .append(payloadFilter != null ? payloadFilter.toString() : "null").append("}\n");

        return sb.toString();
    }

    /**
     * The getter for bridgeConfig.
     *
     * @return Map<String,String> bridgeConfig
     */
    public Map<String, String> getBridgeConfig() {
        return bridgeConfig;
    }


    /**
     * Method to return Route config.
     *
     * @param region
     *            the region
     * @return Map<String,String> config
     */
    public Map<String, String> getRouteConfig(final Region region) {
        // This returns null when the region has no entry.
        return routeConfig.get(region);
    }

    /**
     * Method to return RouteConfig Map of route configuration for given regions.
     *
     * @return Map<Region, Map<String, String>>
     */
    public Map<Region, Map<String, String>> getAllRouteConfig() {
        // The live map is returned, so changes to it alter this data source.
        return routeConfig;
    }

    /**
     * The setter for bridgeConfig.
     *
     * @param bridgeConfig the bridge config
     */
    public void setBridgeConfig(final Map<String, String> bridgeConfig) {
        this.bridgeConfig = bridgeConfig;
    }

    /**
     * The setter for mapping route Configuration for any region
     *
     * @param region            the region
     * @param routeRegionConfig the route region config
     */
    public void setRouteConfig(final Region region, final Map<String, String> routeRegionConfig) {
        // A second call for the same region replaces the earlier configuration.
        this.routeConfig.put(region, routeRegionConfig);
    }

    /**
     * The getter for payloadFilter.
     *
     * @return ClientConfiguration payloadFilter
     */
    public ClientConfiguration getPayloadFilter() {
        return payloadFilter;
    }

    /**
     * The setter for payloadFilter.
     *
     * @param payloadFilter            the payload filter
     */
    public void setPayloadFilter(final ClientConfiguration payloadFilter) {
        this.payloadFilter = payloadFilter;
    }

    /**
     * Convert this object into a Java Map.
     *
     * @return the map representation of this data source
     */
    @Override
    public Map<String, Object> toMap() {

        final Map<String, Object> dataMap = super.toMap();

        // The key is put even when bridgeConfig is null. buildDataSource selects this type by
        // whether the key is present, not by its value, and only after the Yume, Odac and
        // subscriber keys are ruled out.
        dataMap.put(KEY_BRIDGE_CONFIG, bridgeConfig);
        
        final Map<String, Map<String, String>> transformedRouteConfig = new HashMap<String, Map<String, String>>();        
        // Region keys become strings here, and build() turns them back with Region.valueOf. A
        // round trip therefore depends on Region.toString() matching the constant name.
        for (final Region region : routeConfig.keySet()) {
            transformedRouteConfig.put(region.toString(), routeConfig.get(region));    
        }            
        dataMap.put(KEY_ROUTE_CONFIG, transformedRouteConfig);

        // A null filter is written as an empty map, so the payloadFilter key is always present
        // when the map is read back.
        if (payloadFilter == null) {
            dataMap.put(KEY_PAYLOAD_FILTER, new HashMap<String, Object>());
        } else {
            dataMap.put(KEY_PAYLOAD_FILTER, payloadFilter.toMap());
        }

        return dataMap;
    }


    /**
     * The Builder for building a PublisherDataSource Object. *
     */
    public static class Builder {

        /** The map to build the PublisherDataSource object. */
        private Map<String, Object> dataMap = null;

        /**
         * Instantiates a new Builder with given map.
         *
         * @param dataSourceMap the map to build PublisherDataSource object
         */
        public Builder(final Map<String, Object> dataSourceMap) {
            dataMap = dataSourceMap; // get the DataSource Map
        }

        /**
         * Builds the PublisherDataSource Object.
         *
         * @return the publisher data source
         */
        public DataSource build() {

            // Collect data to build PublisherDataSource object
            final Map<String, String> bridgeConfig = (Map<String, String>) dataMap.get(KEY_BRIDGE_CONFIG);
            // The routeConfig entry must be present, or the loop below throws
            // NullPointerException. toMap always writes it, though it may be empty.
            final Map<String, Map<String, String>> routeConfigMap = (Map<String, Map<String, String>>) dataMap.get(KEY_ROUTE_CONFIG);            
            
            final Map<Region, Map<String, String>> transformedRouteConfigMap = new HashMap<Region, Map<String, String>>();

            for (final String region : routeConfigMap.keySet()) {
                // An unknown region name throws IllegalArgumentException and aborts the whole
                // build.
                transformedRouteConfigMap.put(Region.valueOf(region), routeConfigMap.get(region));
            }
            
            // Extended fields for a data source use the key "dataSourceExtendedFields", which is
            // distinct from "extendedFields" at the registration level.
            final Map<String, String> extendedFields = (Map<String, String>)
                dataMap.get(KEY_EXTENDED_FIELDS);

            // Build PublisherDataSource object
            return new PublisherDataSource(getClientKeyFromMap(dataMap),
                    getDataSourceTypeFromMap(dataMap), getDataSourceWorkFlowTypeFromMap(dataMap),
                        getEnvironmentFromMap(dataMap), getHostNameFromMap(dataMap),
                            getUserNameFromMap(dataMap), getReleaseDateFromMap(dataMap),
                                getExpectedVolumeFromMap(dataMap), getConfigurationFromMap(dataMap),
                                    bridgeConfig, transformedRouteConfigMap, getPayloadFilterFromMap(dataMap),
                                        extendedFields);
        }
        
        /**
         * Convert the payloadFilter Map read from JSON to Client Configuration.
         *
         * @param dataMap the dataMap
         * @return the payload filter
         */
        @SuppressWarnings("unchecked")
        protected static ClientConfiguration getPayloadFilterFromMap(final Map<String, Object> dataMap) {

            // Inside this builder, the unqualified getPayloadFilterFromMap call in build()
            // resolves to this nested method, so this method is the one that decides how the
            // filter is read.
            final Map<String, Object> payloadFilterMap =  (Map<String, Object>) dataMap.get(KEY_PAYLOAD_FILTER);

            return new ClientConfiguration.Builder(payloadFilterMap).build();
        }
    }        
}
