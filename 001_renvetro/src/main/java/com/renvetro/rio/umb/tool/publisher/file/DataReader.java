package com.renvetro.rio.umb.tool.publisher.file;

import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishException;

import java.util.Properties;

/**
 * Interface class for reading data from source.
 */
public interface DataReader {

    /**
     * Returns an object representing the next message that can be read in the source.
     * @return Object message
     * @throws UmbFilePublishException error in reading message
     */
    Object readMessage() throws UmbFilePublishException;

    /**
     * Skip the number of messages indicated.
     * @param lines the number of lines to skip.
     * @throws UmbFilePublishException error in reading message
     */
    void skipLines(int lines) throws UmbFilePublishException;

    /**
     * Getter for file name
     * @return fileName
     */
    String getFileName();

    /**
     * setter for file name.
     * @param fileName
     */
    void setFileName(String fileName);

    /**
     * Initialize the attributes and state of instance.
     * @throws UmbFilePublishException error in initializing
     */
    void init() throws UmbFilePublishException;

    /**
     * Return date of last modification. (For informational and debugging purposes.)
     * @return String representation of last modified date
     */
    String getLastModifiedTime();


    /**
     * Getter for governing properties for reader
     * @return Properties
     */
    Properties getProperties();

    /**
     * Setter for governing properties for reader
     * @param props Properties for reader
     */
    void setProperties(Properties props);
}
