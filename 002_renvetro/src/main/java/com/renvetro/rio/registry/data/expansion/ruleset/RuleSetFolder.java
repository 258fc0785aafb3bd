/*
 * Models a tree of rule-set folders. Each folder has a name, integer file keys, validation rule
 * sets and child folders, and the tree can be flattened to nested maps and rebuilt from them.
 * toMap walks the tree depth-first: each child becomes its own map under the child-folder key, and
 * each rule set becomes a three-entry map. Builder reverses this by reading the same keys and
 * recursing into the child maps. The key constants are the only contract between the two
 * directions, so renaming one on either side breaks round-tripping.
 */
package com.renvetro.rio.registry.data.expansion.ruleset;

import com.renvetro.rio.registry.data.expansion.ValidationRuleSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RuleSetFolder keeps information related to the RuleSetFolder.
 * 
 *
 */
public class RuleSetFolder implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Map keys shared by toMap and Builder; the value stored under each must match the cast
     * Builder applies, for example a List of maps under the child-folder key.
     */
    public static final String KEY_RULE_SET_NAME = "ruleSetName";
    public static final String KEY_CHILD_ROLDERS = "childFolders";
    public static final String KEY_RULE_SET_FILE_KEYS = "ruleSetFileKeys";
    public static final String KEY_RULE_SETS = "ruleSets";
    public static final String KEY_RULE_SET_KEY = "ruleSetKey";
    public static final String KEY_MAIN_VALIDATION_FILE_NAME = "mainValidationFileName";
    public static final String KEY_RULE_SET_FILES = "ruleSetFiles";
    
    /**
     * The fields are final but hold mutable ArrayLists, so contents keep insertion order and can
     * still grow.
     */
    private final String ruleSetName;
    private final Collection<RuleSetFolder> childFolders;
    private final Collection<Integer> ruleSetFileKeys;
    private final Collection<ValidationRuleSet> ruleSets;
    
    
    /**
     * Creates the instance of {@link RuleSetFolder}
     * @param folderName
     */
    public RuleSetFolder(String folderName){
        this.ruleSetName= folderName;
        this.childFolders= new ArrayList<>();
        this.ruleSetFileKeys= new ArrayList<>();
        this.ruleSets = new ArrayList<>();
    }
    
    
    /**
     * @return the ruleSetName
     */
    public String getRuleSetName()
    {
        return this.ruleSetName;
    }

    /**
     * @return the childFolders
     */
    public Collection<RuleSetFolder> getChildFolders()
    {
        // Returns the live list, so changes made by callers alter this folder directly.
        return this.childFolders;
    }

    /**
     * @return the ruleSetFileKeys
     */
    public Collection<Integer> getRuleSetFileKeys()
    {
        return this.ruleSetFileKeys;
    }

    public void addChildFolder(RuleSetFolder childFolder){
       childFolders.add(childFolder);
    }
    
    public void addRuleSetFileKey(Integer ruleSetFileKey){
        ruleSetFileKeys.add(ruleSetFileKey);
    }
    
    /**
     * @return the ruleSets
     */
    public Collection<ValidationRuleSet> getRuleSets()
    {
        return this.ruleSets;
    }
    
    public void addRuleSet(ValidationRuleSet ruleSet){
        ruleSets.add(ruleSet);
    }
    
    /**
     * Builds a fresh HashMap on each call, but the file-key entry is the folder's own collection,
     * so keys added later also appear in a map already returned.
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(KEY_RULE_SET_NAME, ruleSetName);
        
        // An empty folder still gets an empty list under the child key, because Builder iterates
        // that entry unconditionally.
        if(childFolders.isEmpty()){
            dataMap.put(KEY_CHILD_ROLDERS, new ArrayList<>());
        }
        else{
            List<Map<String, Object>> childDataLists = transformChildFolders(childFolders);
            dataMap.put(KEY_CHILD_ROLDERS, childDataLists);
        }
        
        dataMap.put(KEY_RULE_SET_FILE_KEYS, ruleSetFileKeys);
        dataMap.put(KEY_RULE_SETS, transformValidationRuleSets(ruleSets));
        
        return dataMap;
    }
    
    /**
     * Recursion depth equals the nesting depth of the tree: a folder with one child that has one
     * grandchild yields a list holding one map, whose own child list holds one map.
     */
    private List<Map<String, Object>> transformChildFolders(Collection<RuleSetFolder> childFolders){
        
        List<Map<String, Object>> childDataLists = new ArrayList<>();
        
        for (RuleSetFolder ruleSetFolder : childFolders) {
            childDataLists.add(ruleSetFolder.toMap());
        }
        
        return childDataLists;
    }
    
    /**
     * Package-private rather than private; copies the three getter results of each rule set into a
     * new map, with no recursion.
     */
    List<Map<String, Object>> transformValidationRuleSets(
            Collection<ValidationRuleSet> ruleSets)
    {
        List<Map<String, Object>> ruleSetsList = new ArrayList<>();

        for (ValidationRuleSet ruleset : ruleSets)
        {
            Map<String, Object> validationRuleSetdataMap = new HashMap<>();
            validationRuleSetdataMap.put(KEY_RULE_SET_KEY, ruleset.getRuleSetKey());
            validationRuleSetdataMap.put(KEY_MAIN_VALIDATION_FILE_NAME, ruleset.getMainValidationFileName());
            validationRuleSetdataMap.put(KEY_RULE_SET_FILES, ruleset.getRuleSetFiles());
            
            ruleSetsList.add(validationRuleSetdataMap);
        }
        return ruleSetsList;
    }

    /**
     * The Builder Class for RuleSetFolder.
     *
     */
    public static class Builder
    {
        /**
         * Holds the caller's map by reference; each build() call reads it again and produces a
         * new, independent folder tree.
         */
        private final Map<String, Object> dataMap;

        public Builder(Map<String, Object> dataMap)
        {
            this.dataMap = dataMap;
        }

        /**
         * @return RuleSetFolder
         */
        public RuleSetFolder build()
        {
            return transformRuleSetFolderFromMap(dataMap);
        }

        /**
         * The unchecked casts assume the shape toMap produces: a String name, a collection of
         * Integers, a list of rule-set maps and a list of child maps. A missing key or a value of
         * another type makes a cast or loop throw.
         */
        @SuppressWarnings("unchecked")
        private RuleSetFolder transformRuleSetFolderFromMap(
                Map<String, Object> dataMap)
        {
            
            RuleSetFolder ruleSetFolder = new RuleSetFolder((String)dataMap.get(KEY_RULE_SET_NAME));
            Collection<Integer> ruleSetFileKeys = (Collection<Integer>)dataMap.get(KEY_RULE_SET_FILE_KEYS);
            
            // Keys are re-added one by one rather than reusing the map's collection, so the new
            // folder owns its own list.
            for (Integer ruleSetFileKey : ruleSetFileKeys)
            {
                ruleSetFolder.addRuleSetFileKey(ruleSetFileKey);
            }
            
            List<Map<String, Object>> ruleSets = (List<Map<String,Object>>)dataMap.get(KEY_RULE_SETS);
            for (Map<String, Object> validationRuleSetMap : ruleSets)
            {
                
                ValidationRuleSet ruleSet = new ValidationRuleSet((String)validationRuleSetMap.get(KEY_RULE_SET_KEY),
                                                                  (String)validationRuleSetMap.get(KEY_MAIN_VALIDATION_FILE_NAME), 
                                                                  (Collection<String>)validationRuleSetMap.get(KEY_RULE_SET_FILES));
                ruleSetFolder.addRuleSet(ruleSet);
            }
            
            // Children are rebuilt last, by recursing on each child map in list order.
            List<Map<String, Object>> childDataMaps = (List<Map<String, Object>>)dataMap.get(KEY_CHILD_ROLDERS);
            for (Map<String, Object> childDataMap : childDataMaps)
            {
                RuleSetFolder childRuleSetFolder = transformRuleSetFolderFromMap(childDataMap);
                ruleSetFolder.addChildFolder(childRuleSetFolder);
            }
            
            return ruleSetFolder;
        }
    }
    
    
    /**
     * Appends rule sets and file keys, each followed by a comma, then only the names of direct
     * children, so grandchildren never appear; a folder with keys 1 and 2 prints "RuleSetFileKeys
     * = 1,2,".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RuleSetFolder : \n")
          .append("{ RuleSetName = ").append(ruleSetName).append(" \n")
          .append(", RuleSets = ");
        for (ValidationRuleSet ruleSet : ruleSets)
        {
            sb.append(ruleSet).append(',');
        }
        
        sb.append("\nRuleSetFileKeys = ");
        for (int fileKey : ruleSetFileKeys)
        {
            sb.append(fileKey).append(',');
        }
        
        sb.append("\nChild Folders = ");
        for (RuleSetFolder folder : childFolders)
        {
            sb.append(folder.getRuleSetName()).append(',');
        }
        
        sb.append(" }\n");
        
        return sb.toString();
    }
    
}
