/*
 * Gives every string message the same topic, the base topic name fixed at construction; payload
 * and metadata are ignored, so no content-based topic segments are added.
 */
package com.renvetro.rio.umb.publish.internal.solace;

import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Topic;

import java.util.Map;

/**
 * Creates a Solace Topic for a string message.
 */
public class StringSolaceTopicCreator implements TopicCreator<String> {

    private final String baseTopicName;

    StringSolaceTopicCreator(final String baseTopicName) {
        this.baseTopicName = baseTopicName;
    }

    @Override
    public Topic createTopic(final String payload, final Map<String, String> metaData) {
        return JCSMPFactory.onlyInstance().createTopic(baseTopicName);
    }
}
