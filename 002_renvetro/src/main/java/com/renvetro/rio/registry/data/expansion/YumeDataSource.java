/*
 * File-based data source holding an input directory, a set of filename expressions and a
 * subscription type from SubscriberDataSource's enum, next to the DataSource base fields. Unlike
 * SubscriberDataSource, it passes its configuration map on to the base class. toMap stores the
 * enum constant itself, not its name, and the Builder casts the value back to the enum, so maps
 * read by this builder must carry the enum instance. All three own fields are final, with no
 * setters.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class YumeDataSource extends DataSource implements Serializable {

    /**
     * Same string as SubscriberDataSource.KEY_SUBSCRIPTION_TYPE, but the stored value is the enum
     * constant rather than its name, so a map written by one class and read by the other's builder
     * fails with ClassCastException.
     */
    public static final String KEY_SUBSCRIPTION_TYPE = "subscriptionType";
    public static final String KEY_FILENAME_EXPRESSIONS = "filenameExpressions";
    public static final String KEY_INPUT_DIR = "inputDir";

    private static final long serialVersionUID = 1L;
    
	private final String inputDir;
	private final Set<String> filenameExpressions;
    private final SubscriberDataSource.SubscriptionType subscriptionType;
    
    /**
     * configuration is forwarded to the base class unchanged; no extended fields are passed.
     */
    public YumeDataSource(String clientKey,
                          DataSourceType dataSourceType, 
                          DataSourceWorkFlow dataSourceWorkFlow, 
                          Environment environment, 
                          String hostName, 
                          String userName, 
                          String releaseDate, 
                          String expectedVolume, 
                          Map<String, String> configuration, 
                          SubscriberDataSource.SubscriptionType subscriptionType,
    					  String inputDir, 
    					  Set<String> filenameExpressions) {
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, releaseDate, expectedVolume, configuration);
        this.inputDir = inputDir;
        this.filenameExpressions = filenameExpressions;
        this.subscriptionType = subscriptionType;
    }

    /**
     * Same as the constructor above plus extendedFields for the base class; Builder always uses
     * this form.
     */
    public YumeDataSource(String clientKey,
                          DataSourceType dataSourceType, 
                          DataSourceWorkFlow dataSourceWorkFlow, 
                          Environment environment, 
                          String hostName,
                          String userName, 
                          String releaseDate, 
                          String expectedVolume, 
                          Map<String, String> configuration, 
                          SubscriberDataSource.SubscriptionType subscriptionType,
                          String inputDir, 
                          Set<String> filenameExpressions,
                          Map<String, String> extendedFields) {
        super(clientKey, dataSourceType, dataSourceWorkFlow, environment, hostName, userName, releaseDate, expectedVolume, configuration, extendedFields);
        this.inputDir = inputDir;
        this.filenameExpressions = filenameExpressions;
        this.subscriptionType = subscriptionType;
    }

    public String getInputDir() {
        return inputDir;
    }

    /**
     * Read-only view over the stored set, so changes to the underlying set still show through it;
     * a null set makes Collections.unmodifiableSet throw NullPointerException.
     */
    public Set<String> getFilenameExpressions() {
        return Collections.unmodifiableSet(filenameExpressions);
    }
    
    /**
     * inputDir is printed under the label "filePattern". Each expression is followed by a comma,
     * e.g. {"a*","b*"} gives "a*,b*," in set order; a null set prints nothing, and
     * subscriptionType is not printed.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("filePattern = ").append(inputDir).append("\n");
        sb.append("filenameExpressions = ");
        if (filenameExpressions != null) {
            for (String exp : filenameExpressions) {
                sb.append(exp).append(',');
            }
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * The expressions are stored as the live set rather than the read-only view.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> dataMap = super.toMap();
        // The enum object is stored here, which is what the builder's cast expects.
        dataMap.put(YumeDataSource.KEY_SUBSCRIPTION_TYPE, subscriptionType);
        dataMap.put(YumeDataSource.KEY_INPUT_DIR, inputDir);
        dataMap.put(YumeDataSource.KEY_FILENAME_EXPRESSIONS, filenameExpressions);
        return dataMap;
    }

    /**
     * Wraps a map shaped like toMap's output; the map is stored, not copied.
     */
    public static class Builder {
        private Map<String, Object> dataMap = null;

        public Builder(Map<String, Object> dataSourceMap) {
            dataMap = dataSourceMap;
        }

        @SuppressWarnings ("unchecked")
        public DataSource build() {
            // Missing keys give null values, which are passed on unchecked.
            String inputDir = (String)dataMap.get(YumeDataSource.KEY_INPUT_DIR);
    		// The value must be a Set; a List or other collection throws ClassCastException here.
    		Set<String> filenameExpressions = (Set<String>) dataMap.get(YumeDataSource.KEY_FILENAME_EXPRESSIONS);
            // Expects the enum instance as toMap stores it; a String name, as SubscriberDataSource
            // writes, throws ClassCastException.
            SubscriberDataSource.SubscriptionType subscriptionType = (SubscriberDataSource.SubscriptionType) dataMap.get(KEY_SUBSCRIPTION_TYPE);
            return new YumeDataSource(
                    DataSource.getClientKeyFromMap(dataMap),
                    DataSource.getDataSourceTypeFromMap(dataMap),
                    DataSource.getDataSourceWorkFlowTypeFromMap(dataMap),
                    DataSource.getEnvironmentFromMap(dataMap),
                    DataSource.getHostNameFromMap(dataMap),
                    DataSource.getUserNameFromMap(dataMap),
                    DataSource.getReleaseDateFromMap(dataMap),
                    DataSource.getExpectedVolumeFromMap(dataMap),
                    DataSource.getConfigurationFromMap(dataMap),
                    subscriptionType, 
                    inputDir, 
                    filenameExpressions,
                    DataSource.getExtendedFieldsFromMap(dataMap));
        }
        
    }

    /**
     * Null when the object was built from a map that lacked the subscription type key.
     */
    public SubscriberDataSource.SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }
}
