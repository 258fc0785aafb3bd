/*
 * Holds a subscriber's registration record on top of the DataSource base fields: a subscription
 * type, a two-level configuration map, an optional payload filter and a pending-subscription flag.
 * Both constructors give the base class a fresh empty HashMap as its configuration, so
 * per-subscriber settings live only in configurationMap. toMap flattens the object into a
 * string-keyed map under the KEY_ constants, and the nested Builder with the static get...FromMap
 * helpers reads those same keys back, so the writer and reader must change together. A null
 * payload filter is written as an empty map, and the builder hands that map to
 * ClientConfiguration.Builder.
 */
package com.renvetro.rio.registry.data.expansion;

import com.renvetro.rio.registry.data.ClientConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SubscriberDataSource extends DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These values are the keys toMap writes and Builder reads; changing a value means maps
     * written with the old key are no longer read back.
     */
    public static final String KEY_PAYLOAD_FILTER = "clientConfiguration";
    public static final String KEY_SUBSCRIPTION_TYPE = "subscriptionType";
    public static final String KEY_CONFIGURATION_MAP = "configurationMap";
    public static final String KEY_PREFER_PENDING_PUBLISHERS = "subscribeToPending";


    public static final String MAP_PUBLISHER_KEY = "rio.umb.publisherkey";

    // Map version of the username_key and password_key entries for subscribers
    public static final String MAP_RIO_USERNAME = "rio.umb.transport.jms.connection.username";
    public static final String MAP_RIO_PASSWORD = "rio.umb.transport.jms.connection.password";
    public static final String MAP_RIO_ENCRYPTED = "rio.umb.transport.jms.connection.encrypt";

    public static final String MAP_RIO_SOLACE_DURABLE_ID = "rio.umb.transport.jms.connection.solaceDurableID";


    /**
     * The only mutable state besides payloadFilter; toMap calls toString on it, so it must be
     * non-null by then or toMap throws NullPointerException.
     */
    private SubscriptionType subscriptionType;
    /**
     * Kept by reference as given; outer keys are configuration names and inner maps hold their
     * key/value settings, as toString prints them. toString iterates it without a null check, so a
     * null map makes toString throw.
     */
    private final Map<String, Map<String, String>> configurationMap;
    private ClientConfiguration payloadFilter;
    private final boolean subscribeToPending;

    /**
     * Stored in maps by constant name and restored with valueOf, so renaming a constant stops
     * older maps from being read.
     */
    public enum SubscriptionType {
        FLOW,
        VIRTUAL_FLOW,
        CLIENT_KEY,
        ODAC_FILE;
    }
    /**
     * The base class gets a new empty configuration map rather than anything derived from
     * configurationMap, and no extended fields are passed.
     */
    public SubscriberDataSource(String clientKey,
                                DataSourceType dataSourceType,
                                DataSourceWorkFlow dataSourceWorkFlow,
                                Environment environment,
                                String hostName,
                                String userName,
                                String releaseDate,
                                String expectedVolume,
                                Map<String, Map<String, String>> configurationMap,
                                SubscriptionType subscriptionType,
                                ClientConfiguration payloadFilter,
                                boolean subscribeToPending) {
        super(clientKey,
                dataSourceType,
                dataSourceWorkFlow,
                environment,
                hostName,
                userName,
                releaseDate,
                expectedVolume,
                new HashMap<String, String>());
        this.subscriptionType = subscriptionType;

        this.configurationMap = configurationMap;
        this.payloadFilter = payloadFilter;
        this.subscribeToPending = subscribeToPending;
    }

    /**
     * Same as the constructor above, but extendedFields is forwarded to the base class; Builder
     * always uses this form.
     */
    public SubscriberDataSource(String clientKey,
                                DataSourceType dataSourceType,
                                DataSourceWorkFlow dataSourceWorkFlow,
                                Environment environment,
                                String hostName,
                                String userName,
                                String releaseDate,
                                String expectedVolume,
                                Map<String, Map<String, String>> configurationMap,
                                SubscriptionType subscriptionType,
                                ClientConfiguration payloadFilter,
                                boolean subscribeToPending,
                                Map<String,String> extendedFields) {
        super(clientKey,
                dataSourceType,
                dataSourceWorkFlow,
                environment,
                hostName,
                userName,
                releaseDate,
                expectedVolume,
                new HashMap<String, String>(),
                extendedFields);
        this.subscriptionType = subscriptionType;
        this.configurationMap = configurationMap;
        this.payloadFilter = payloadFilter;
        this.subscribeToPending = subscribeToPending;

    }
    /**
     * Appends to the base text: the type, then each configuration name followed by its pairs with
     * no separator between them, e.g. {"a":{"x":"1","y":"2"}} gives "configuration = a  x = 1y =
     * 2". Pair order follows the maps' iteration order.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("subscriptionType = ").append(subscriptionType).append("}\n");
        sb.append("ConfigurationMap = ").append("\n{");
        for (Map.Entry<String, Map<String, String>> entry : configurationMap.entrySet()) {
            sb.append("configuration = ").append(entry.getKey()).append("  ");
            for (Map.Entry<String, String> config : entry.getValue().entrySet()) {
                sb.append(config.getKey()).append(" = ").append(config.getValue());
            }
        }
        sb.append(payloadFilter != null ? payloadFilter.toString(): "null").append("}\n");
        return sb.toString();
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
    * @return the configurationMap
    */
    public Map<String, Map<String, String>> getConfigurationMap() {
        return configurationMap;
    }

    public ClientConfiguration getPayloadFilter() {
        return payloadFilter;
    }

    public void setPayloadFilter(ClientConfiguration payloadFilter) {
        this.payloadFilter = payloadFilter;
    }

    /**
     * @return the subscribeToPending
     */
    public boolean isSubscribeToPending() {
        return subscribeToPending;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> dataMap = super.toMap();
        // Enum toString is not overridden, so this writes the constant name, which
        // getSubscriptionTypeFromMap turns back with valueOf.
        dataMap.put(SubscriberDataSource.KEY_SUBSCRIPTION_TYPE, this.subscriptionType.toString());
        dataMap.put(SubscriberDataSource.KEY_CONFIGURATION_MAP, this.configurationMap);
        // An empty map here means the builder's payload-filter lookup receives a map rather than
        // null.
        if (this.payloadFilter == null) {
            dataMap.put(KEY_PAYLOAD_FILTER, new HashMap<String, Object>());
        } else {
            dataMap.put(KEY_PAYLOAD_FILTER, this.payloadFilter.toMap());
        }
            // Autoboxed to Boolean, which getSubscribeToPendingFromMap casts back.
            dataMap.put(KEY_PREFER_PENDING_PUBLISHERS, this.subscribeToPending);
        return dataMap;
    }

    /**
     * Wraps a map shaped like toMap's output; the map is stored, not copied, so later changes to
     * it affect build.
     */
    public static class Builder {
        private Map<String, Object> dataMap = null;
        public Builder(Map<String, Object> dataSourceMap) {
            dataMap = dataSourceMap;
        }

        /**
         * A missing flag key makes booleanValue throw NullPointerException; a missing or unknown
         * type name makes valueOf throw.
         */
        public DataSource build() {
            @SuppressWarnings("unchecked")
            Map<String, String> extendedFields = (Map<String, String>) dataMap.get(KEY_EXTENDED_FIELDS);
            return new SubscriberDataSource(
                    getClientKeyFromMap(dataMap),
                    getDataSourceTypeFromMap(dataMap),
                    getDataSourceWorkFlowTypeFromMap(dataMap),
                    getEnvironmentFromMap(dataMap),
                    getHostNameFromMap(dataMap),
                    getUserNameFromMap(dataMap),
                    getReleaseDateFromMap(dataMap),
                    getExpectedVolumeFromMap(dataMap),
                    getConfigurationMapFromMap(dataMap),
                    getSubscriptionTypeFromMap(dataMap),
                    getPayloadFilterFromMap(dataMap),
                    getSubscribeToPendingFromMap(dataMap).booleanValue(),
                    extendedFields);
        }
    }
    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * when the key is absent.
     */
    protected static SubscriptionType getSubscriptionTypeFromMap(Map<String, Object> dataMap) {
        return SubscriptionType.valueOf((String)dataMap.get(SubscriberDataSource.KEY_SUBSCRIPTION_TYPE));
    }
    /**
     * Unchecked cast: the inner map types are not verified here, so a wrong shape only fails later
     * when entries are used.
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Map<String, String>> getConfigurationMapFromMap(Map<String, Object> dataMap) {
        return (Map<String, Map<String, String>>) dataMap.get(SubscriberDataSource.KEY_CONFIGURATION_MAP);
    }

    @SuppressWarnings("unchecked")
    protected static ClientConfiguration getPayloadFilterFromMap(Map<String, Object> dataMap) {
        // Null when the key is absent; the map, null or not, goes straight to
        // ClientConfiguration.Builder.
        Map<String,Object> payloadFilterMap = (Map<String, Object>)dataMap.get(KEY_PAYLOAD_FILTER);
        return new ClientConfiguration.Builder(payloadFilterMap).build();
    }

    /**
     * Returns null when the key is absent and throws ClassCastException for a non-Boolean value.
     */
    protected static Boolean getSubscribeToPendingFromMap(Map<String, Object> dataMap) {
        return (Boolean)dataMap.get(KEY_PREFER_PENDING_PUBLISHERS);
    }
}
