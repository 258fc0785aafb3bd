package com.renvetro.rio.umb.tool.publisher.file;

import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishMessageException;

import java.util.Map;
import java.util.Properties;

/**
 * Turns one record from a DataReader into a message string. The file publisher keeps reading until
 * getMessage returns null, so null must mean no more records. setFileReader is called again before
 * each file.
 */
public interface MessageExtracter {
    /**
     * Return the message formatted with correct short tags and defaults.
     *
     * @param translationMap message associated with the short tag number
     * @param record         Data from file that contains fields
     * @return message with the formatted fields
     * @throws UmbFilePublishMessageException error in extracting message
     */
    String getMessage(Map<String, String> translationMap, Object record) throws UmbFilePublishMessageException;

    /**
     * Return the delimiter used to separate the field-value pairs.
     *
     * @return the delimiter used to separate field-value pairs.
     */
    String getDelimiter();

    /**
     * Set the field-value pair delimiter.
     *
     * @param delimiter field-value pair delimiter
     */
    void setDelimiter(String delimiter);

    /**
     * Sets the file reader.
     *
     * @param fileReader the file reader to use
     */
    void setFileReader(DataReader fileReader);

    /**
     * Extracter specific properties.
     *
     * @return Properties
     */
    Properties getProperties();

    /**
     * Set the the properties used by extracter
     *
     * @param prop Properties
     */
    void setProperties(Properties prop);
}
