package com.renvetro.rio.umb.publish.internal.jms;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.ClientConfiguration;
import com.renvetro.rio.registry.data.ClientInfo;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.PayloadFilterConfiguration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.UmbErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a JMS UMB Publisher Client Interface for string payloads.
 */
public class StringJmsUmbPublisher extends AbstractJmsUmbPublisher<String> {
    private static final Logger logger = LoggerFactory.getLogger(StringJmsUmbPublisher.class);

    /**
     * Constructor that creates a Publisher from the given configuration.
     *
     * @param registryService The registry service that this Publisher represents.
     * @param environment     The infrastructure environment that this Publisher represents.
     * @param configuration   The Publisher configuration. It must not be <code>null</code>.
     * @param listener        The handler for asynchronous errors originating from this client.
     */
    public StringJmsUmbPublisher(final RegistryService registryService, final Environment environment, final Configuration configuration, final UmbErrorListener listener) {
        // The creator is chosen in a static method because instance methods cannot run before the
        // superclass constructor. A null configuration is rejected before the superclass receives
        // it.
        super(registryService, environment, configuration, listener, getJmsMessageCreator(configuration));
    }

    @Override
    void initialised() {
        final String clientKey = this.getConfiguration().getRegistryInfo().getClientKey();
        // Example: client key "K" and destination "D" give
        // "UMB.Publisher[K]:protocol=jms,payload=text,destination=D".
        final String name = "UMB.Publisher[" + clientKey + "]:protocol=jms,payload=text,destination=" + this.getDestination();
        logger.debug("initialised(): Setting the UMB Client Name to '{}'", name);
        this.setName(name);
    }

    private static JmsMessageCreator<String> getJmsMessageCreator(final Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("The UMB Publisher Configuration is null.");
        }
        if (configuration.getClientInfo() == null) {
            throw new IllegalArgumentException("The UMB Publisher Client Info is null.");
        }
        final ClientInfo clientInfo = configuration.getClientInfo();
        final ClientConfiguration clientConfiguration = clientInfo.getClientConfiguration();
        final JmsMessageCreator<String> jmsMessageCreator;
        // Only the first payload filter configuration is consulted, and later entries are ignored.
        // A missing or empty criteria map means plain text messages with no filter properties.
        if (clientConfiguration == null // No configuration. Assume this means no filters.
            || clientConfiguration.getPayloadFilterConfiguration() == null // No filters defined.
            || clientConfiguration.getPayloadFilterConfiguration().isEmpty() // No filters explicitly defined, so no filters required.
            || clientConfiguration.getPayloadFilterConfiguration().get(0).getConfiguration() == null // A filter is defined, but no filter criteria specified.
            || clientConfiguration.getPayloadFilterConfiguration().get(0).getConfiguration().isEmpty()) { // A filter is defined, but no filter criteria specified.
            jmsMessageCreator = new StringJmsMessageCreator(); // No filter requested. Continue as usual.
        } else {
            // valueOf needs an exact, case-sensitive constant name. Any other value throws
            // IllegalArgumentException and null throws NullPointerException, so construction
            // fails.
            final ClientPayloadFormat clientPayloadFormat = ClientPayloadFormat.valueOf(clientInfo.getClientPayload());
            switch (clientPayloadFormat) {
                case CITIFIX:
                    // Text based filter criteria for CITI FIX payloads.
                    jmsMessageCreator = new StringJmsCitiFixFilteredMessageCreator(clientConfiguration.getPayloadFilterConfiguration().get(0));
                    break;
                case FPML:
                case XML:
                    // XPath based filter criteria for XML messages.
                    jmsMessageCreator = new StringJmsXmlFilteredMessageCreator(clientConfiguration.getPayloadFilterConfiguration().get(0));
                    break;
                // Not reached with the three current constants, but needed so the final local is
                // definitely assigned.
                default:
                    jmsMessageCreator = new StringJmsMessageCreator(); // No filter requested. Continue as usual.
                    break;
            }
        }
        return jmsMessageCreator;
    }

    /**
     * Types of Client Payload.
     */
    enum ClientPayloadFormat {
        /**
         * CITIFIX is Text data in the FIX format where a non-printable CTRL-A character (SOH) (Hex 01) is used as a field delimiter.
         */
        CITIFIX,
        /**
         * FPML is XML data in the FPML format.
         */
        FPML,
        /**
         * XML is XML data which is not necessarily in FPML format.
         */
        XML
    }
}
