package com.renvetro.rio.umb.payload;

import java.util.Map;

/**
 * A received message: its converted content, the properties it arrived with, and its fields as
 * read through the subscription's map extractor.
 *
 * @param <T> The type of the content.
 */
public interface Payload<T> {

    /**
     * Properties the subscriber sets on every payload.
     */
    public enum Key {
        DESTINATION_NAME, CREATION_TIME_AT_SOURCE, IS_REDELIVERED
    }

    public T getContent();

    public Object getProperty(Key key);

    public Map<Object, Object> getPropertyMap();

    public String getFieldAsString(String field);

    public Integer getFieldAsInteger(String field);

    public Double getFieldAsDouble(String field);

    public Long getFieldAsLong(String field);

    public String getFieldAsString(String field, String... lookup);

    public Integer getFieldAsInteger(String field, String... lookup);

    public Double getFieldAsDouble(String field, String... lookup);

    public Long getFieldAsLong(String field, String... lookup);

    public Map<String, Object> getAllFields();
}
