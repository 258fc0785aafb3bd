package com.renvetro.rio.umb.publish.internal.solace;

import com.solacesystems.jcsmp.Topic;

import java.util.Map;

/**
 * Specialized implementations are used to create topics for given payload types. The resulting topics are used with their Solace
 * message to allow us to filter messages.
 * 
 * This interface is package private
 * 
 * @param <T>
 *            the type of object handled by the specific implementation
 */
interface TopicCreator<T> {
    /**
     * Create a topic taking into account the payload and any meta data provided.
     * 
     * @param payload
     *            the payload to be transmitted
     * @param metaData
     *            meta data, if extracted by the control application
     * @return the topic to be used in publication of the message
     */
    public Topic createTopic(final T payload, final Map<String, String> metaData);
}
