package com.renvetro.rio.registry.data.expansion;

import com.renvetro.rio.registry.data.ClientConfiguration;

import java.io.Serializable;
import java.util.Map;

/**
 * The Class OdacDataSource.
 */
public class OdacDataSource extends SubscriberDataSource implements Serializable {
    
    /** The Constant KEY_FILE_PATTERN. */
    public static final String KEY_FILE_PATTERN = "filePattern";
    
    /**
     * A fixed value keeps serialized instances readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    /** The file pattern. */
    private String filePattern;
    
    /**
     * Instantiates a new Odac data source.
     *
     * @param clientKey the client key
     * @param dataSourceType the data source type
     * @param dataSourceWorkFlow the data source work flow
     * @param environment the environment
     * @param hostName the host name
     * @param userName the user name
     * @param releaseDate the release date
     * @param expectedVolume the expected volume
     * @param configurationMap the configuration
     * @param subscriptionType the subscription type
     * @param payloadFilter the payload filter
     * @param filePattern to represents the file patterns for odac data source
     */
    public OdacDataSource(final String clientKey, final DataSource.DataSourceType dataSourceType, 
            final DataSourceWorkFlow dataSourceWorkFlow, final Environment environment, final String hostName,
                final String userName, final String releaseDate, final String expectedVolume,
                    final Map<String, Map<String,String>> configurationMap, final SubscriptionType subscriptionType, 
                        final ClientConfiguration payloadFilter, final String filePattern) {
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, 
                releaseDate, expectedVolume, configurationMap, subscriptionType, payloadFilter, false);
        // filePattern is the only state added over SubscriberDataSource, and it may be null.
        this.filePattern = filePattern;
    }
    
    /**
     * Instantiates a new Odac data source.
     *
     * @param clientKey the client key
     * @param dataSourceType the data source type
     * @param dataSourceWorkFlow the data source work flow
     * @param environment the environment
     * @param hostName the host name
     * @param userName the user name
     * @param releaseDate the release date
     * @param expectedVolume the expected volume
     * @param configurationMap the configuration
     * @param subscriptionType the subscription type
     * @param payloadFilter the payload filter
     * @param filePattern the file pattern
     * @param extendedFields the extended fields
     */
    public OdacDataSource(final String clientKey, final DataSource.DataSourceType dataSourceType, 
            final DataSourceWorkFlow dataSourceWorkFlow, final Environment environment, final String hostName,
                final String userName, final String releaseDate, final String expectedVolume,
                    final Map<String, Map<String,String>> configurationMap, final SubscriptionType subscriptionType, 
                        final ClientConfiguration payloadFilter, final String filePattern, final Map<String, String> extendedFields) {
        
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, 
                releaseDate, expectedVolume, configurationMap, subscriptionType, payloadFilter, false, extendedFields);
        this.filePattern = filePattern;
    }    
    
    
    /**
     * Provide a proper string representation of this object
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        
        final StringBuilder sb = new StringBuilder();
        // The file pattern and a closing "}" are appended after the parent's text.
        sb.append(super.toString()).append("filePattern = ").append(filePattern).append("}\n");
        
        return sb.toString();
    }
    
    /**
     * Gets the file pattern.
     *
     * @return the file pattern
     */
    public String getFilePattern() {
        return filePattern;
    }

    /**
     * Sets the file pattern.
     *
     * @param filePattern the new file pattern
     */
    public void setFilePattern(final String filePattern) {
        this.filePattern = filePattern;
    }
    
    /**
     * Convert this object into a Java Map.
     * 
     * @return the map representation of this data source
     */
    @Override
    public Map<String, Object> toMap() {
        
        final Map<String, Object> dataMap =  super.toMap();        
        // This key is what FlowSubscriberRegistration's buildDataSource looks for to rebuild an
        // Odac source. It is tested before subscriptionType, so the key alone routes the map here.
        // The key is put even when filePattern is null.
        dataMap.put(KEY_FILE_PATTERN, filePattern);  
        
        return dataMap;
    }    
    /**
     * Builder for OdacDataSource.
     *
     */
    public static class Builder {

        /** The map used to create the odac datasource object from Map . */
        private Map<String, Object> dataMap = null;

        /**
         * Instantiates a new Builder.
         *
         * @param dataSourceMap the data source map used to create the odac datasource object
         */
        public Builder(final Map<String, Object> dataSourceMap) {

            // The map is held by reference and read only when build() runs, so changes made to it
            // before then are picked up.
            dataMap = dataSourceMap; //get the DataSource Map

        }

        /**
         * Builds an odac data source.
         *
         * @return the data source
         */
        public DataSource build() {


            // Collect data to build DataSource object
            final String filePattern  = (String) dataMap.get(KEY_FILE_PATTERN);


            // The file pattern is read from the same key that toMap writes, so a toMap result can
            // be fed back in to rebuild the source.
            // Build DataSource object
            return new OdacDataSource(getClientKeyFromMap(dataMap), getDataSourceTypeFromMap(dataMap),
                    getDataSourceWorkFlowTypeFromMap(dataMap),
                        getEnvironmentFromMap(dataMap), getHostNameFromMap(dataMap), getUserNameFromMap(dataMap),
                            getReleaseDateFromMap(dataMap), getExpectedVolumeFromMap(dataMap),
                                getConfigurationMapFromMap(dataMap), getSubscriptionTypeFromMap(dataMap),
                                    getPayloadFilterFromMap(dataMap), filePattern, getExtendedFieldsFromMap(dataMap));
        }

    }
}
