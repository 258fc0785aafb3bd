package com.renvetro.rio.registry.data.expansion;

import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.ApplicationInfo;
import com.renvetro.rio.registry.data.ClientInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that represents the flow registration of a Subscription Group.
 */
public class FlowSubscriberRegistration extends FlowRegistration {

    /** The Constant KEY_SUBSCRIPTION_GROUP_KEY. */
    public static final String KEY_SUBSCRIPTION_GROUP_KEY = "subscriptionGroupKey";
    
    /**
     * A fixed value keeps serialized instances readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The subscription group key. */
    private String subscriptionGroupKey;

    /**
     * Instantiates a new flow registration.
     *
     * @param build the build
     */
    public FlowSubscriberRegistration(final Builder build) {

        // The builder's collections are assigned by reference, not copied. Calling an add method
        // on the same builder after build() therefore changes this registration's data sources.
        this.subscriptionGroupKey = build.subscriptionGroupKey;
        this.formatVersion = build.formatVersion;
        this.metaTags = build.metaTags;
        this.applicationInfo = build.applicationInfo;
        this.clientInfo = build.clientInfo;
        this.dataSources = build.dataSources;
        this.lastUser = build.lastUser;
        this.extendedFields = build.extendedFields;
      }

    /**
     * Provide a proper string representation of this object
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        final String extendedFieldsStr = (extendedFields != null) ? new StringBuilder("extendedFields=").append(extendedFields.toString()).
             append("\n").toString() : "";

        // applicationInfo, clientInfo and dataSources are dereferenced without null checks.
        // Builder.build() rejects nulls in all three before calling the constructor.
        sb.append("Subscription Group Key = ").append(subscriptionGroupKey).append(" \n, format version = ")
                .append(formatVersion).append("\nlastUser=").append(lastUser).append("\n")
                .append(applicationInfo.toString())
                .append("\n")
                .append(clientInfo.toString()).append("\n").append(extendedFieldsStr);

        // Every tag is followed by ", ", including the last one. For example, tags [a, b] print as
        // "Meta Tag list: a, b, " and then a newline.
        if (metaTags != null && !metaTags.isEmpty()) {
            sb.append("Meta Tag list: ");
            for (final String tag : metaTags) {
                sb.append(tag).append(", ");
            }
            sb.append("\n");
        }

        for (final Map.Entry<Environment, List<DataSource>> dataSourceEnv : dataSources.entrySet()) {
            sb.append("Data Sources for ").append(dataSourceEnv.getKey()).append(" : ");
            for (final DataSource source : dataSourceEnv.getValue()) {
                sb.append(source).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String getGroupKey() {
        return subscriptionGroupKey;
    }
    
    /**
     * Sets the subscription group key.
     *
     * @param subscriptionGroupKey the group key
     */
    public void setSubscriptionGroupKey(final String subscriptionGroupKey) {
        // This setter skips the non-empty check in Builder.build(), so a null or empty key can be
        // set after construction.
        this.subscriptionGroupKey = subscriptionGroupKey;
    }

    /**
     * Convert this object into a Java Map.
     * 
     * @return the map representation of this registration
     */
    @Override
    public Map<String, Object> toMap() {

        // This is a HashMap, so key order in the result does not follow insertion order. metaTags
        // and extendedFields are put by reference.
        final Map<String, Object> dataMap = new HashMap<String, Object>();

        dataMap.put(KEY_FORMAT_VERSION, formatVersion);
        dataMap.put(KEY_META_TAGS, metaTags);
        dataMap.put(KEY_SUBSCRIPTION_GROUP_KEY, subscriptionGroupKey); 
        dataMap.put(KEY_APPLICATION_INFO, applicationInfo.toMap());
        dataMap.put(KEY_CLIENT_INFO, clientInfo.toMap());
        dataMap.put(KEY_LAST_USER, lastUser);
        dataMap.put(KEY_EXTENDED_FIELDS, extendedFields); 
        
        final Map<String, Map<String, Map<String, Object>>> transformedDatasources = new HashMap<String, Map<String, Map<String, Object>>>();
        
        // An environment whose list is null is left out of the result entirely. For example,
        // {UMB_DEV=[a, b], UMB_UAT=null} yields only the "UMB_DEV" entry, mapped to
        // {clientKeyOfA=..., clientKeyOfB=...}.
        for (final Environment env : dataSources.keySet()) {
            final List<DataSource> dataSourceList =  dataSources.get(env);
            if (dataSourceList != null) {
                final Map<String, Map<String, Object>> transformedDataSourceMap = new HashMap<String, Map<String, Object>>();
                for (final DataSource dataSource : dataSourceList) {
                    // Inner entries are keyed by client key. Two sources in one list with the same
                    // client key collapse into one entry, and the later source wins.
                    // buildDataSources reads back only the values, so the duplicate is lost on a
                    // round trip.
                    transformedDataSourceMap.put(dataSource.getClientKey(), dataSource.toMap());
                }
                transformedDatasources.put(env.toString(), transformedDataSourceMap);
            }            
        }
    
        dataMap.put(KEY_DATA_SOURCES, transformedDatasources);       
        
        return dataMap;
    }

    /**
     * The Flow SubscriberBuilder.
     */
    public static class Builder{

        /** The subscription group key. */
        private String subscriptionGroupKey = null;  

        /** The format version. */
        private int formatVersion;

        /** The meta tags. */
        private Collection<String> metaTags;

        /** The application info. */
        private ApplicationInfo applicationInfo;

        /** The client info. */
        private ClientInfo clientInfo;

        /** The last user. */
        private String lastUser;
        
        private Map<String, String> extendedFields;

        /** The map used to create the  Subscriber flow registration object from Map  . */
        private Map<String, Object> dataMap = null;
        
        /**
         * Instantiates a new Flow Subscriber registration builder from a map.
         *
         * @param dataMap the map to build the registration from
         */
        public Builder(final Map<String, Object> dataMap) {
            // Only the map is kept. dataSources stays null, and build() takes the map path and
            // ignores any values set through the fluent methods.
            this.dataMap = dataMap;
        }

        private Map<Environment, List<DataSource>> dataSources = null; // The data sources per environment
        
        /**
         * Instantiates a new Flow Subscriber registration builder.
         *
         * @param subscriptionGroupKey the group key
         */
        public Builder(final String subscriptionGroupKey) {
            this.subscriptionGroupKey = subscriptionGroupKey;
            // LinkedHashMap keeps environments in the order they were added, and toString lists
            // them in that order.
            this.dataSources = new LinkedHashMap<Environment, List<DataSource>>();
        }


        /**
         * This replaces the map, including the one made by the String constructor. A null or empty
         * map is rejected only at build().
         */
        public void setDataSources(final Map<Environment, List<DataSource>> dataSources) {
            this.dataSources = dataSources;
        }

        /**
         * Format version.
         *
         * @param formatVersion
         *            the format version
         * @return the builder
         */
        public Builder formatVersion(final int formatVersion) {
            this.formatVersion = formatVersion;
            return this;
        }

        /**
         * Meta tags.
         *
         * @param metaTags the meta tags
         * @return the builder
         */
        public Builder metaTags(final Collection<String> metaTags) {
            this.metaTags = metaTags;
            return this;
        }

        /**
         * Application info.
         *
         * @param applicationInfo
         *            the application info
         * @return the builder
         */
        public Builder applicationInfo(final ApplicationInfo applicationInfo) {
            this.applicationInfo = applicationInfo;
            return this;
        }

        /**
         * Client info.
         *
         * @param clientInfo
         *            the client info
         * @return the builder
         */
        public Builder clientInfo(final ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        /**
         * Adds the dev subscriber datasource.
         *
         * @param dataSourceList the data source list
         * @return the builder
         */
        public Builder addDevSubscriberDataSourceList(final List<DataSource> dataSourceList) {
            // This needs a builder made with the String constructor, because the map constructor
            // leaves dataSources null and put then throws NullPointerException. Calling it again
            // replaces the earlier UMB_DEV list.
            dataSources.put(Environment.UMB_DEV, dataSourceList);
            return this;
        }

        /**
         * Adds the uat subscriber datasource.
         *
         * @param dataSourceList the data source list
         * @return the builder
         */
        public Builder addUatSubscriberDataSourceList(final List<DataSource> dataSourceList) {
            dataSources.put(Environment.UMB_UAT, dataSourceList);
            return this;
        }

        /**
         * Adds the prd subscriber datasource.
         *
         * @param dataSourceList the data source list
         * @return the builder
         */
        public Builder addPrdSubscriberDataSourceList(final List<DataSource> dataSourceList) {
            dataSources.put(Environment.UMB_PRD, dataSourceList);
            return this;
        }
        
        /**
         * Data sources.
         *
         * @param dataSources the data sources
         * @return the builder
         */
        protected Builder dataSources(final Map<Environment, List<DataSource>> dataSources) {
            this.dataSources = dataSources;
            return this;
        }

        /**
         * Last user.
         *
         * @param lastUser the last user
         * @return the builder
         */
        public Builder lastUser(final String lastUser) {
            this.lastUser = lastUser;
            return this;
        }

        /**
         * Extended Fields.
         *
         * @param extendedFields the extended fields
         * @return the builder
         */
        public Builder extendedFields(final Map<String, String> extendedFields) {
            this.extendedFields = extendedFields;
            return this;
        }

        /**
         * Builds FlowRegistration.
         *
         * @return Flow Subscriber Registration
         */
        public FlowSubscriberRegistration build() {
            
            // Once a map was supplied, it alone decides the result and the other builder fields
            // are not consulted.
            if (dataMap == null) { // Construct FlowSubscriberRegistration directly if not building from Map
                if ((this.subscriptionGroupKey == null) || (this.subscriptionGroupKey.isEmpty())) {
                    throw new RegistryServiceException("Subscription Group Key is empty");
                } else if (this.applicationInfo == null){
                    throw new RegistryServiceException("Application Info is null");
                } else if (this.clientInfo == null){
                    throw new RegistryServiceException("ClientInfo is null");
                } else if ((this.dataSources == null) || (this.dataSources.isEmpty())){
                    throw new RegistryServiceException("DataSources is null or empty");
                } else { 
                    return new FlowSubscriberRegistration(this);
                }
            } else { // Build FlowSubscriberRegistration from Map
                return buildFlowRegistrationFromMap(dataMap);
            }
            
        }    
        
        /**
         * The registration is built again through the String-key builder, so the same four checks
         * in build() also apply to map input. A value of the wrong type for its key fails with
         * ClassCastException.
         */
        private FlowSubscriberRegistration buildFlowRegistrationFromMap (final Map<String, Object> dataMap) {
            
            // Collect data to build FlowRegistration object
            final String subscriptionGroupKey = (String) dataMap.get(KEY_SUBSCRIPTION_GROUP_KEY);
            final Collection<String> metaTags = (Collection<String>) dataMap.get(KEY_META_TAGS);
            // formatVersion must be present, because unboxing a missing value when it is passed to
            // formatVersion(int) throws NullPointerException.
            final Integer formatVersion = (Integer) dataMap.get(KEY_FORMAT_VERSION);
            final String lastUser = (String) dataMap.get(KEY_LAST_USER);
            final Map<String,String>  newRequirementFields = (Map<String,String>) dataMap.get(KEY_EXTENDED_FIELDS); 
            
            
            final Map<String, Object> applicationInfoDataMap = ( Map<String, Object>) dataMap.get(KEY_APPLICATION_INFO);
            final ApplicationInfo applicationInfo = new ApplicationInfo.Builder(applicationInfoDataMap).build();
            
            final Map<String, Object> clientInfoDataMap = ( Map<String, Object>) dataMap.get(KEY_CLIENT_INFO);
            final ClientInfo clientInfo = new ClientInfo.Builder(clientInfoDataMap).build();
            
            // Build FlowRegistration object
            return new Builder(subscriptionGroupKey)
            .metaTags(metaTags)
            .applicationInfo(applicationInfo)
            .clientInfo(clientInfo)
            .formatVersion(formatVersion)
            .dataSources(buildDataSources(dataMap))
            .lastUser(lastUser)
            .extendedFields(newRequirementFields)
            .build();
        }
        
        /**
         * Builds the data sources per environment from the registration map.
         *
         * @param dataMap the registration map
         * @return the data sources keyed by environment
         */
        protected static Map<Environment, List<DataSource>> buildDataSources(final Map<String, Object> dataMap) {
            
            // This HashMap replaces the builder's LinkedHashMap, so environment order is not
            // preserved when building from a map.
            final Map<Environment, List<DataSource>> dataSources = new HashMap<Environment, List<DataSource>>();
            
            Map<String, Map<String, Map<String, Object>>> dataSourcesMap = (Map<String, Map<String, Map<String, Object>>>) dataMap.get(KEY_DATA_SOURCES);
            
            // The "dataSources" entry must be present, or keySet() throws NullPointerException. An
            // empty entry yields an empty map, which build() rejects.
            for (final String env: dataSourcesMap.keySet()) {
                
                final List<DataSource> dataSourcesList = new ArrayList<DataSource>();
                
                // Only the values are read. The client-key keys written by toMap are dropped, and
                // each source takes its key from its own map.
                for (final Map<String, Object> dataSourceMap: dataSourcesMap.get(env).values()) {               
                    final DataSource dataSource = buildDataSource(dataSourceMap);
                    if (dataSource != null) {
                        dataSourcesList.add(dataSource);
                    }
                }
                
                // Each key must be the name of an Environment constant, or valueOf throws
                // IllegalArgumentException. toMap writes env.toString(), so a round trip depends
                // on that matching the name.
                dataSources.put(Environment.valueOf(env), dataSourcesList);
            }
            
            return dataSources;
        }
        
        /**
         * Builds a data source, choosing its type by the keys present in the map.
         *
         * @param dataSourceMap the data source map
         * @return the data source, or null if no known type matches
         */
        private static DataSource buildDataSource(final Map<String, Object> dataSourceMap) {
            
            // The order of the tests decides the type when a map holds several marker keys. For
            // example, a map with both filePattern and subscriptionType becomes an Odac source.
            if(dataSourceMap.containsKey(YumeDataSource.KEY_FILENAME_EXPRESSIONS)) {  //check if its yume data source
                return (new YumeDataSource.Builder(dataSourceMap).build());
            } else if(dataSourceMap.containsKey(OdacDataSource.KEY_FILE_PATTERN)) {  //check if its OdacJms data source
                return (new OdacDataSource.Builder(dataSourceMap).build());
            } else if(dataSourceMap.containsKey(SubscriberDataSource.KEY_SUBSCRIPTION_TYPE)) {   //check if its UMB data source
                return (new SubscriberDataSource.Builder(dataSourceMap).build());
            } else if(dataSourceMap.containsKey(PublisherDataSource.KEY_BRIDGE_CONFIG)) { //Check if its a publisher data source
                return (new PublisherDataSource.Builder(dataSourceMap).build());
            }

            // The caller leaves a source of no known type out of the environment's list.
            return null;
        }
        
    }
}
