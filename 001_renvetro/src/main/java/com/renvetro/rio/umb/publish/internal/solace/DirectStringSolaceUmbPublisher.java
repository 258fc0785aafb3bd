/*
 * Publishes String payloads as direct, non-persistent Solace text messages. It relies on the
 * inherited send path and on the topic creator chosen by its parent class.
 */
package com.renvetro.rio.umb.publish.internal.solace;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.UmbErrorListener;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Message;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.Topic;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solace UMB Publisher for publishing simple Strings as direct messages.
 * 
 */
public class DirectStringSolaceUmbPublisher extends AbstractStringSolaceUmbPublisher {
    private static final Logger logger = LoggerFactory.getLogger(DirectStringSolaceUmbPublisher.class);

    public DirectStringSolaceUmbPublisher(final RegistryService registryService, final Environment environment, final Configuration configuration, final UmbErrorListener listener) {
        super(registryService, environment, configuration, listener);
    }
    
    /**
     * Initialise the Name with the Client Key and Payload Type. Allows me to
     * distinguish one UMB Client from the other.
     * 
     */
    @Override
    void initialised() {
        // Runs from doInitialise once the session and producer exist; for client key "abc" the
        // name is "UMB.Publisher[abc]:protocol=jms,payload=text". The override works because this
        // class shares the hook's package.
        final String clientKey = getConfiguration().getRegistryInfo().getClientKey();
        final String name = "UMB.Publisher["+clientKey+"]:protocol=jms,payload=text";
        logger.debug("initialised(): Setting the UMB Client Name to '{}'", name);
        setName(name);
    }
    
    /**
     * Create a Solace {@link TextMessage} for the Given Payload.
     */
    @Override
    public Message createSolaceMessage(final String payload) {
        // A null or empty payload is rejected here; publish wraps the IllegalArgumentException in
        // an UmbPublishException before any send.
        if (payload == null) {
            throw new IllegalArgumentException("Cannot create a Solace Message for a null payload.");
        } else if (payload.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a Solace Message for an empty payload.");
        }
        
        final TextMessage msg = JCSMPFactory.onlyInstance().createMessage(TextMessage.class);
        msg.setText(payload);
      
        // Direct delivery does not spool the message on the broker, so it is not kept for
        // redelivery.
        msg.setDeliveryMode(DeliveryMode.DIRECT);
        return msg;
    }

    @Override
    public Topic createTopic(String payload, Map<String, String> metaData) throws Exception {
       // Delegates to the creator chosen when the object was constructed, so the topic depends on
       // the configured payload filter.
       return getTopicCreator().createTopic(payload, metaData);   
    }
}
