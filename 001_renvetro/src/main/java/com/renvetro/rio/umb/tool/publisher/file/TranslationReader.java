package com.renvetro.rio.umb.tool.publisher.file;

import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishException;

import java.util.Map;
import java.util.Properties;

/**
 * The file publisher calls createTranslationMap once, after setProperties and before any file is
 * read. It then fetches getTranslationMap for every record, so the map must be ready by then.
 */
public interface TranslationReader {

    /**
     * Create the translation map containing long desc for short tag.
     *
     * @throws UmbFilePublishException error in creating translation map
     */
    void createTranslationMap() throws UmbFilePublishException;

    /**
     * Return translation map containing long desc for short tag.
     *
     * @return the map containing long desc for short tag.
     */
    Map<String, String> getTranslationMap();

    /**
     * Return the name of the file.
     *
     * @return name of the file
     */
    String getFileName();

    /**
     * Set the name of the file.
     *
     * @param fileName name of the file
     */
    void setFileName(String fileName);

    /**
     * Translation reader specific properties.
     *
     * @return Properties
     */
    Properties getProperties();

    /**
     * Set the the properties used by reader
     *
     * @param prop Properties
     */
    void setProperties(Properties prop);
}
