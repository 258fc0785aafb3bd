/*
 * Turns any Serializable payload into a Solace bytes message by Java-serializing it, and publishes
 * every such message on the base topic whatever the payload or metadata. The registry,
 * environment, configuration and error listener are passed to the abstract parent, which holds
 * that shared setup. This class adds the client name set in initialised() and the two create
 * methods that build each message and its topic.
 */
package com.renvetro.rio.umb.publish.internal.solace;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.UmbErrorListener;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Message;
import com.solacesystems.jcsmp.Topic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solace implementation of a UMB publisher for Java Objects.
 */
public class ObjectSolaceUmbPublisher extends AbstractSolaceUmbPublisher<Serializable> {
    private static final Logger logger = LoggerFactory.getLogger(ObjectSolaceUmbPublisher.class);

    public ObjectSolaceUmbPublisher(final RegistryService registryService, final Environment environment,
            final Configuration configuration, final UmbErrorListener umbPublishCallbackHandler) {
        super(registryService, environment, configuration, umbPublishCallbackHandler);
    }

    @Override
    void initialised() {
        // The client key from the registry info is embedded in the client name, so each
        // publisher's name carries its client key.
        String clientKey = getConfiguration().getRegistryInfo().getClientKey();

        final String name = "UMB.Publisher[" + clientKey + "]:protocol=jms,payload=text";
        logger.debug("initialised(): Setting the UMB Client Name to '{}'", name);
        setName(name);
    }

    @Override
    public Message createSolaceMessage(final Serializable payload) throws IOException {
        // Rejecting null here means a null payload never reaches serialization.
        if (payload == null) {
            throw new IllegalArgumentException("Cannot create a Solace Message for a null payload.");
        }

        final BytesMessage msg = JCSMPFactory.onlyInstance().createMessage(BytesMessage.class);
        msg.setData(serialize(payload));
        // DIRECT mode sends without broker persistence or acknowledgement.
        msg.setDeliveryMode(DeliveryMode.DIRECT);

        return msg;
    }

    private byte[] serialize(final Serializable payload) throws IOException {

        // The whole serialized object graph is built in memory before toByteArray copies it out.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream;

        objectStream = new ObjectOutputStream(byteStream);
        objectStream.writeObject(payload);

        return byteStream.toByteArray();
    }

    /**
     * Payload and metaData are ignored, so every message from this publisher goes to a single
     * topic.
     */
    @Override
    public Topic createTopic(final Serializable payload, final Map<String, String> metaData) throws Exception {

        // For an Object payload the topic is always the base topic.
        return JCSMPFactory.onlyInstance().createTopic(getBaseTopicName());
    }
}
