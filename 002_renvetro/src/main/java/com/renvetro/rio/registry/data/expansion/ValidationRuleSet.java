/*
 * Serializable holder tying a rule set key to a main validation file name and a collection of rule
 * set file names, all three replaceable through setters.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.Collection;

public class ValidationRuleSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ruleSetKey;
    private String mainValidationFileName;
    private Collection<String> ruleSetFiles;

    /**
     * The collection is kept by reference, so changes the caller makes to it afterwards show up
     * here.
     */
    public ValidationRuleSet(String ruleSetKey, String mainValidationFileName,
                Collection<String> ruleSetFiles) {
        this.ruleSetKey = ruleSetKey;
        this.mainValidationFileName = mainValidationFileName;
        this.ruleSetFiles = ruleSetFiles;
    }

    /**
     * Prints the key and the file collection, using the collection's own toString;
     * mainValidationFileName is not part of the output.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ValidationRuleSet : { ruleSetKey = ").append(ruleSetKey)
            .append(" ")
            .append("\n")
            .append(", ruleSetFiles = ").append(ruleSetFiles)
            .append(" }\n");

       return sb.toString();
    }


    public String getRuleSetKey() {
        return ruleSetKey;
    }
    public void setRuleSetKey(String ruleSetKey) {
        this.ruleSetKey = ruleSetKey;
    }
    /**
     * Returns the stored collection itself, so changes made through it alter this rule set.
     */
    public Collection<String> getRuleSetFiles() {
        return ruleSetFiles;
    }
    public void setRuleSetFiles(Collection<String> ruleSetFiles) {
        this.ruleSetFiles = ruleSetFiles;
    }

    /**
     * @return the mainValidationFileName
     */
    public String getMainValidationFileName() {
        return mainValidationFileName;
    }
    /**
     * @param mainValidationFileName the mainValidationFileName to set
     */
    public void setMainValidationFileName(String mainValidationFileName) {
        this.mainValidationFileName = mainValidationFileName;
    }
}
