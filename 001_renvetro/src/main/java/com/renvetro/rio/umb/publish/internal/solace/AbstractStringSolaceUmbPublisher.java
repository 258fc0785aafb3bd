/*
 * Adds a topic creator to the Solace publisher for String payloads. It is chosen once in the
 * constructor from the client configuration, and subclasses then use it in createTopic. When the
 * first payload filter entry holds settings, the client payload format selects a CitiFix or XML
 * filtered creator; otherwise a plain creator built on the base topic name is used.
 */
package com.renvetro.rio.umb.publish.internal.solace;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.ClientConfiguration;
import com.renvetro.rio.registry.data.ClientInfo;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.UmbErrorListener;

/**
 * Abstract UMB Publisher for publishing simple Strings.
 * 
 */
public abstract class AbstractStringSolaceUmbPublisher extends AbstractSolaceUmbPublisher<String> {
    // The type of message that the payload should be transformed to.
    enum ClientPayloadFormat {
        /**
         * valueOf maps the client payload text onto these constants, so that text must match a
         * constant name exactly, including case.
         */
        CITIFIX, FPML, XML;
    };

    // Attributes.
    private final TopicCreator<String> topicCreator;

    protected AbstractStringSolaceUmbPublisher(final RegistryService registryService, final Environment environment,
            final Configuration configuration, final UmbErrorListener umbPublishCallbackHandler) {
        super(registryService, environment, configuration, umbPublishCallbackHandler);
        
        // Runs after the superclass constructor has stored the destination name, so
        // getBaseTopicName already returns it here.
        this.topicCreator = getTopicCreator(configuration);
    }
    
    /**
     * @return the Topic Creator.
     */
    public TopicCreator<String> getTopicCreator() {
        return topicCreator;
    }
    
    private TopicCreator<String> getTopicCreator(final Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("The UMB Publisher Configuration is null.");
        } 
        else if (configuration.getClientInfo() == null) {
            throw new IllegalArgumentException("The UMB Publisher Client Info is null.");
        }
        ClientInfo clientInfo = configuration.getClientInfo();
        ClientConfiguration clientConfiguration = clientInfo.getClientConfiguration();
        TopicCreator<String> topicCreator = null;
        // Filtering is chosen only when the client configuration exists and has a non-empty filter
        // list whose first entry holds non-empty settings; only that first entry is used.
        if ((clientConfiguration != null) && (clientConfiguration.getPayloadFilterConfiguration() != null) && (!clientConfiguration.getPayloadFilterConfiguration().isEmpty())
                && (clientConfiguration.getPayloadFilterConfiguration().get(0).getConfiguration() != null) && (!clientConfiguration.getPayloadFilterConfiguration().get(0).getConfiguration().isEmpty())) {
            // An unknown payload name makes valueOf throw IllegalArgumentException, and a null one
            // NullPointerException, which aborts construction.
            ClientPayloadFormat clientPayloadFormat = ClientPayloadFormat.valueOf(clientInfo.getClientPayload());
            switch (clientPayloadFormat) {
            case CITIFIX:
                topicCreator = new StringSolaceCitiFixFilteredTopicCreator(getBaseTopicName(), clientConfiguration.getPayloadFilterConfiguration().get(0));
                break;
            case FPML:
            // FPML and XML payloads share the XML filtered creator.
            case XML:
                topicCreator = new StringSolaceXmlFilteredTopicCreator(getBaseTopicName(), clientConfiguration.getPayloadFilterConfiguration().get(0));
                break;
            default:
                topicCreator = new StringSolaceTopicCreator(getBaseTopicName());
                break;
            }
        }
        else {
            // No usable filter settings, so topics are derived from the base topic name alone.
            topicCreator = new StringSolaceTopicCreator(getBaseTopicName());
        }
        return topicCreator;
    }
}
