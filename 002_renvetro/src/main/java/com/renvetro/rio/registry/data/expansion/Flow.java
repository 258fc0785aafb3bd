package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flow class represents following elements.
 * 1. The flow name as the variable flowName
 * 2. The list of ruleSetKey which are to be applied on messages published on this flow as the variable ruleSetKeyList
 * 3. The list of filter which are to be applied on messages published on this flow as the variable filters
 * 4. The list of flow properties which are to be applied on messages published on this flow as the variable flowProperties
 *
 *
 */
public class Flow implements Serializable {


    /**
     * Enum represents list of all supported environments.
     *
     */
    public static enum Environment
    {
        /**
         * Separate from the package-level Environment. Inside Flow this name means this enum,
         * which adds COB.
         */
        DEV, UAT, PRD, COB
    }

    /**
     * Enum containing all the supported flow properties.
     *
     */
    public static enum FlowProperty
    {
        /**
         * property containing the regulation type
         */
        REGULATION_TYPE("regulation_type"),
        /**
         * property to change rule set failure threshold
         */
        FAILURE_THRESHOLD("failure_threshold"),
        /**
         * property to manually set the "is_bridged" flag.
         */
        IS_BRIDGED("is_bridged"),
        /**
         * property containing the mpid
         */
        MPID("mpid"),
        /**
         * property containing the chain negation
         */
        CHAIN_NEGATION("chain_negation");

        private String propertyName;

        private FlowProperty(String line)
        {
            this.propertyName = line;
        }

        /**
         * Returns the lowercase property name, e.g. FAILURE_THRESHOLD gives failure_threshold.
         * valueOf still needs the constant name.
         */
        @Override
        public String toString()
        {
            return propertyName;
        }
    }

    /**
     * Key for accessing flow name from and to map.
     */
    public static final String KEY_FLOW_NAME = "flowName";
    /**
     * Key for accessing rule set key list from and to map.
     */
    public static final String KEY_RULE_SET_KEY_LIST = "ruleSetKeyList";
    /**
     * Key for accessing filter from and to map.
     */
    public static final String KEY_FILTERS = "filters";
    /**
     * Key for accessing flow properties from and to map.
     */
    public static final String KEY_FLOW_PROPERTIES = "flowProperties";

    private static final long serialVersionUID = 1L;
    private String flowName;
    private List<String> ruleSetKeyList;
    private Map<String, String> filters;
    private Map<String, String> flowProperties;

    public Flow(String flowName, List<String> ruleSetKey, Map<String, String> filters) {
        super();
        this.flowName = flowName;
        this.ruleSetKeyList = ruleSetKey;
        this.filters = filters;
        // Starts empty, so a newly constructed Flow never has null properties. setFlowProperties
        // may still replace the map with null.
        this.flowProperties = new HashMap<String, String>();
    }

    @Override
    public String toString()
    {

        StringBuilder sb = new StringBuilder();
        sb.append("Flow : \n").append("{ flowName = ").append(flowName).append(" \n, ruleSetKey = ").
        append(ruleSetKeyList).append(" \n, filters = ").append(filters).
        append(" \n, flowProperties = ").append(flowProperties).append(" }\n");

        return sb.toString();
    }

    public String getFlowName() {
        return flowName;
    }
    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }
    public List<String> getRuleSetKeyList() {
        return ruleSetKeyList;
    }
    public void setRuleSetKeyList(List<String> ruleSetKey) {
        this.ruleSetKeyList = ruleSetKey;
    }
    public Map<String, String> getFilters() {
        return filters;
    }
    public void setFilters(Map<String, String> filters) {
        this.filters = filters;
    }
    public Map<String, String> getFlowProperties() {
        return flowProperties;
    }
    public void setFlowProperties(Map<String, String> flowProperties) {
        this.flowProperties = flowProperties;
    }

    /**
     * Stores the live references under the same keys that Builder reads back.
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put(KEY_FILTERS, filters);
        dataMap.put(KEY_FLOW_NAME, flowName);
        dataMap.put(KEY_FLOW_PROPERTIES, flowProperties);
        dataMap.put(KEY_RULE_SET_KEY_LIST, ruleSetKeyList);
        return dataMap;
    }

    public static class Builder
    {
        private Map<String, Object> dataMap = null;

        public Builder(Map<String, Object> flowDataMap)
        {
            dataMap = flowDataMap;
        }

        public Flow build()
        {
            // Unchecked casts: a map or list with other element types passes here and fails only
            // when read. A flow name that is not a String throws ClassCastException.
            Map<String, String> filters = (Map<String, String>) dataMap.get(KEY_FILTERS);
            String flowName = (String) dataMap.get(KEY_FLOW_NAME);
            Map<String, String> flowProperties = (Map<String, String>) dataMap.get(KEY_FLOW_PROPERTIES);
            List<String> ruleSetKeyList = (List<String>) dataMap.get(KEY_RULE_SET_KEY_LIST);
            Flow flow = new Flow(flowName, ruleSetKeyList, filters);
            // Overwrites the empty map from the constructor, so a missing flowProperties key
            // leaves the properties null.
            flow.setFlowProperties(flowProperties);
            return flow;
        }
    }
}
