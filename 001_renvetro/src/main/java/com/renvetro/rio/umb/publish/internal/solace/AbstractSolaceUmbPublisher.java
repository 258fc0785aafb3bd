/*
 * Publishes typed payloads to a Solace broker through the JCSMP API, and leaves message building
 * and topic choice to subclasses. The constructor unmarshals the transport configuration XML into
 * a key/value map and keeps its destination name. doInitialise later reads credentials, host, VPN
 * and channel tuning from the same map, then opens a session and a streaming producer whose
 * acknowledgements and errors an inner handler passes on to the caller's callback. Each publish
 * builds a message, builds a topic, sends, then updates statistics, so doInitialise must have run
 * first. doShutdown closes the session, and getStatistics marshals the counters and resets the
 * published-message count.
 */
package com.renvetro.rio.umb.publish.internal.solace;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.UmbErrorListener;
import com.renvetro.rio.umb.exception.ClientCreationException;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.publish.UmbPublishCallbackHandler;
import com.renvetro.rio.umb.publish.UmbPublishException;
import com.renvetro.rio.umb.publish.UmbPublisher;
import com.renvetro.rio.umb.publish.internal.AbstractUmbPublisher;
import com.renvetro.rio.umb.publish.internal.jms.JmsUmbPublisherStatistics;
import com.renvetro.rio.umb.publish.internal.jms.PublishingConfiguration;
import com.renvetro.rio.umb.util.reflect.proxy.MethodRestrictingInvocationHandler;
import com.solacesystems.jcsmp.JCSMPChannelProperties;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.Message;
import com.solacesystems.jcsmp.Session;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract UMB Solace Publisher. 
 * @param <T> The Type of Messages that this Publisher can publish.
 * 
 */
//CHECKSTYLE:OFF
abstract public class AbstractSolaceUmbPublisher<T> extends AbstractUmbPublisher<T> {
//CHECKSTYLE:ON
    // Constants
    private static final String SOLACE_JMS_VPN = "Solace_JMS_VPN";
    private static final String SOLACE_SSL_VALIDATE_CERTIFICATE = "SSL_VALIDATE_CERTIFICATE";
    /**
     * Public keys into the transport configuration map, which subclasses and other code can reuse;
     * the remaining private keys are looked up only inside this class.
     */
    public static final String PROPERTY_CONNECTION_USERNAME = "rio.umb.transport.jms.connection.username";
    public static final String PROPERTY_CONNECTION_PASSWORD = "rio.umb.transport.jms.connection.password";
    public static final String PROPERTY_DESTINATION_NAME = "rio.umb.transport.jms.destination.name";
    public static final String PROPERTY_DELIVERY_MODE = "rio.umb.transport.jms.delivery.mode";
    private static final String PROPERTY_SSL_ENABLE = "rio.umb.transport.jms.connection.ssl_enable";
    private static final String JAVA_NAMING_PROVIDER_URL = "java.naming.provider.url";
    private static final String JMS_CONTEXT_FACTORY = "rio.umb.transport.jms.connection.factory.name";
    private static final String SSL_URL = "rio.umb.bean.transport.jms.connection.ssl.url";
    private static final String SSL_CONTEXT_FACTORY = "rio.umb.transport.jms.connection.ssl.factory.name";
    private static final String TIBCO_EMS_SECURITY_PROTOCOL = "com.tibco.tibjms.naming.security_protocol";
    private static final String SSL = "ssl";
    

    // Attributes
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Parsed once in the constructor; its map feeds the destination name, every value read in
     * doInitialise, and the heartbeat and statistics interval overrides.
     */
    private final PublishingConfiguration publishConfiguration;
    private String username;
    private String password;
    /**
     * The destination name from the transport configuration, read by the constructor.
     */
    private String baseTopicName = "";
    /**
     * Set by doInitialise and set back to null by doShutdown; getSession hands out only a
     * restricting proxy around it.
     */
    private JCSMPSession session;
    /**
     * Created from the session in doInitialise; publish calls send on it, so it is null until
     * initialisation has run.
     */
    private XMLMessageProducer producer;
    /**
     * Built in the constructor so that it already exists when doInitialise registers it with
     * getMessageProducer.
     */
    private final PublisherCallbackHandler callbackHandler;

    private static final Boolean DEFAULT_IS_SSL = Boolean.FALSE;
    /**
     * Fixed once per class load from a JVM system property rather than from the transport
     * configuration, so the property must be set before this class is first used.
     */
    private static final Boolean IS_SSL;
    static {
    	Boolean isSSL = DEFAULT_IS_SSL;
        final String rawIsSSL = System.getProperty(PROPERTY_SSL_ENABLE);
    	// An unset or empty property keeps the default false; any other value goes through
    	// Boolean.valueOf, so only "true" in any letter case enables SSL, e.g. "yes" gives false.
    	if (rawIsSSL != null && !rawIsSSL.isEmpty()) {
    		isSSL = Boolean.valueOf(rawIsSSL);
    	}
    	IS_SSL = isSSL;
    }
    


    // Statistics
    private final JmsUmbPublisherStatistics clientStatistics = new JmsUmbPublisherStatistics();

    /**
     * A non-null listener must also implement UmbPublishCallbackHandler, because it is cast to
     * that type both for the superclass and for the inner handler; any other type fails here with
     * ClassCastException.
     */
    protected AbstractSolaceUmbPublisher(final RegistryService registryService, final Environment environment, final Configuration configuration, final UmbErrorListener umbPublishCallbackHandler) {
        super(registryService, environment, configuration, (UmbPublishCallbackHandler) umbPublishCallbackHandler);
        
        final String rawConfig = configuration.getConnectivityInfo().getTransportConfiguration();
        try {
            // An unparsable configuration becomes a ConfigurationException that carries the raw
            // text, so construction fails before any handler exists.
            this.publishConfiguration = JAXB.unmarshal(new StringReader(rawConfig), PublishingConfiguration.class);
        } catch (DataBindingException e) {
            throw new ConfigurationException("The Transport Configuration is invalid= "+rawConfig, e);
        }
        // Set before any subclass constructor body runs, so AbstractStringSolaceUmbPublisher can
        // already call getBaseTopicName when it builds its topic creator; a missing key leaves
        // null.
        this.baseTopicName = publishConfiguration.getConfiguration().get(PROPERTY_DESTINATION_NAME);
        
        this.callbackHandler = new PublisherCallbackHandler((UmbPublishCallbackHandler) umbPublishCallbackHandler);
    }
    
    /**
     * Create a Solace message for the Given Payload.
     * 
     * @param payload
     * @return the Solace msg for the Payload.
     * @throws Exception
     */
    public abstract Message createSolaceMessage(final T payload) throws Exception;
    
    /**
     * Create a Dynamic Topic for the payload and optional metadata.
     * 
     * @param payload
     * @param metaData
     * @return a Dynamic Topic for the payload and optional metadata.
     * @throws Exception 
     */
    public abstract Topic createTopic(T payload, final Map<String, String> metaData) throws Exception;
    
    /**
     * @see UmbPublisher#publish(java.lang.Object)
     */
    public final void publish(final T payload) throws UmbPublishException {
        // Passing null metadata means no message id is written back to the caller.
        publish(payload, null);
    }
    
    /**
     * @see UmbPublisher#publish(java.lang.Object, java.util.Map)
     */
    public final void publish(final T payload, final Map<String, String> metaData) throws UmbPublishException {
        
        Message solMsg = null;
        try {
            // Message creation and topic creation both run before send, so a failure in either
            // throws UmbPublishException, with the payload in its text, and nothing reaches the
            // broker.
            solMsg = createSolaceMessage(payload);
            logger.debug("publish(): Created Solace Message= {}", solMsg);
        } catch (Exception e) {
            throw new UmbPublishException("FAILED to create a JMS Message for Payload= "+payload, e);
        }
        Topic topic = null;
        try {     // MULTI Topic is decided according to payload
            topic = createTopic(payload, metaData);
            // If createTopic returns null, getName throws NullPointerException; the catch below
            // wraps it as a topic failure.
            logger.debug("publish(): Created dynamic topic= {}", topic.getName());
        } catch (Exception e) {
            throw new UmbPublishException("FAILED to create dynamic topic for Payload= "+payload, e);
        }
        try {
            // The send hands the message to the producer; broker acknowledgement or error arrives
            // later through PublisherCallbackHandler, keyed by message id.
            producer.send(solMsg, topic);

            logger.debug("publish(): PUBLISHED");
            if (metaData != null) {
                // The caller's map is changed in place: the message id is stored under
                // Key.MESSAGE_ID. The map must therefore accept put; otherwise the exception
                // escapes after the message has already been sent.
                final String messageId = solMsg.getMessageId();
                metaData.put(UmbPublisher.Key.MESSAGE_ID.toString(), messageId);
            }
                
            // Update the UMB Client Statistics
            clientStatistics.setLastPublishedTimeMs(System.currentTimeMillis());
            clientStatistics.incrementNumberOfMessagesPublished();
        } catch (JCSMPException e) {
            throw new UmbPublishException("FAILED to publish the JMS Message= "+solMsg, e);
        }
    }

    /**
     * @see UmbPublisher#publish(java.util.List)
     */
    public final void publish(final List<T> payloads) throws UmbPublishException {
        // A null or empty list is rejected with IllegalArgumentException before anything is sent.
        if (payloads == null) {
            throw new IllegalArgumentException("Cannot publish a null List of payloads.");
        } else if (payloads.isEmpty()) {
            throw new IllegalArgumentException("Cannot publish an empty List of payloads.");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("publish(List): About to publish {} Payloads.", payloads.size());
        }
        // Payloads go out one at a time in list order without metadata; the first failure ends the
        // loop, so earlier payloads stay published and later ones are never tried.
        for (T payload:payloads) {
            publish(payload);
        }
    }

    /**
     * @see UmbPublisher#publish(java.util.Map)
     */
    public final void publish(final Map<T,Map<String, String>> payloadToMetaData) throws UmbPublishException {
        if (payloadToMetaData == null) {
            throw new IllegalArgumentException("Cannot publish a null Map of payloads.");
        } else if (payloadToMetaData.isEmpty()) {
            throw new IllegalArgumentException("Cannot publish an empty Map of payloads.");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("publish(List): About to publish {} Payloads.", payloadToMetaData.size());
        }
        // Send order follows the map's own iteration order; each entry's value is that payload's
        // metadata and receives its message id.
        for (Map.Entry<T,Map<String, String>> entry:payloadToMetaData.entrySet()) {
            publish(entry.getKey(), entry.getValue());
        }
    }
    
    /*
     * Getters
     */

    /**
     * Get the Base Topic Name read from the UMB Configuration. Useful for
     * sub-classes to create topic names.
     * 
     * @return the Base Topic Name read from the UMB Configuration.
     */
    public final String getBaseTopicName() {
        return baseTopicName;
    }
    
    /**
     * @return the MessageProducer used to send the Message to the topic.
     */
    public final XMLMessageProducer getXMLMessageProducer() {
        // Returns null before doInitialise has created the producer.
        return producer;
    }
    
    /**
     * @return the username used to connect to the Connection Factory.
     */
    public final String getUsername() {
        // Read from the configuration in doInitialise, not in the constructor, so this is null
        // until then.
        return username;
    }
    
    /**
     * @return the password used to connect to the Connection Factory.
     */
    public final String getPassword() {
        // Also filled in by doInitialise, so this is null before initialisation.
        return password;
    }
    
    /**
     * @return the {@link Session} being used by this UMB Client.
     */
    public final Session getSession() {
        // Create a dynamic proxy to NOT allow the following methods to be invoked on the Session:
        //    * close
        //    * commit
        //    * rollback
        //    * recover
        //    * setMessageListener
        //    * unsubscribe
        // These methods should NOT be invoked as it impacts the underlying UMB Publisher. 
        final MethodRestrictingInvocationHandler ih = new MethodRestrictingInvocationHandler(session, false, "close");
        ih.addMethods("commit", "rollback", "recover", "setMessageListener", "unsubscribe");
        final Class<?>[] interfaces = new Class<?>[] {Session.class};
        // The proxy implements only Session, so its callers see that interface alone.
        return (Session) Proxy.newProxyInstance(this.getClass().getClassLoader(), interfaces, ih);
    }

    /*
     * Lifecycle Methods
     */

    /**
     * Intialise this {@link AbstractSolaceUmbPublisher}.
     */
    @Override
    protected UmbLifecycle.State doInitialise() {
        // The superclass initialisation runs before any connection work starts.
        super.doInitialise();

        final Map<String, String> config = publishConfiguration.getConfiguration();
        
        JCSMPProperties properties = new JCSMPProperties();
        this.username = config.get(PROPERTY_CONNECTION_USERNAME);
        this.password = config.get(PROPERTY_CONNECTION_PASSWORD);
        logger.debug("doInitialise(): Username= '{}'", username);
        
        String hostname = config.get(JAVA_NAMING_PROVIDER_URL);
        logger.debug("doInitialise(): hostname= '{}' ", hostname);
        if(hostname.startsWith("smf://")) {
        	hostname = hostname.substring(6, hostname.length());
        	logger.debug("doInitialise(): updated hostname= '{}' ", hostname);
        }
        String vpn = config.get(SOLACE_JMS_VPN);
        
        properties.setProperty(JCSMPProperties.USERNAME, username);
        properties.setProperty(JCSMPProperties.PASSWORD, password);
        properties.setProperty(JCSMPProperties.HOST, hostname);
        properties.setProperty(JCSMPProperties.VPN_NAME,  vpn);
        
        // cp is changed in place below and never set back into properties, so the channel settings
        // reach the session through this shared object.
        final JCSMPChannelProperties cp = (JCSMPChannelProperties)properties.getProperty(JCSMPProperties.CLIENT_CHANNEL_PROPERTIES);   
        if (IS_SSL) {
	        if(config.containsKey(SSL_URL)) {
	        	hostname = config.get(SSL_URL);
	        	if(hostname.startsWith("smfs://")) {
	        		hostname = hostname.replaceFirst("smfs", "tcps");
	        		logger.debug("doInitialise(): updated hostname= '{}' ", hostname);
	        	}
	        	properties.setProperty(JCSMPProperties.HOST, hostname);
	        }
        } else {
		    // The compression level is parsed with Integer.parseInt, so a non-numeric value throws
		    // NumberFormatException out of doInitialise.
		    if (config.containsKey("Solace_JMS_CompressionLevel"))
		        cp.setCompressionLevel(Integer.parseInt(config.get("Solace_JMS_CompressionLevel")));
        }
        // Each of the four channel settings takes the configured value if its key is present, or
        // else a default: 20 connect retries per host, a 3000 ms connect timeout, 5 reconnect
        // retries and 3000 ms between reconnect attempts.
        if(config.containsKey("rio.umb.bean.transport.jms.connection.connectRetriesPerHost")) {
        	cp.setConnectRetriesPerHost(Integer.parseInt(config.get("rio.umb.bean.transport.jms.connection.connectRetriesPerHost")));
        } else {
        	cp.setConnectRetriesPerHost(20);
        }
        
        if(config.containsKey("rio.umb.bean.transport.jms.connection.connectTimeoutInMillis")) {
        	cp.setConnectTimeoutInMillis(Integer.parseInt(config.get("rio.umb.bean.transport.jms.connection.connectTimeoutInMillis")));
        } else {
        	cp.setConnectTimeoutInMillis(3000);
        }
        if(config.containsKey("rio.umb.bean.transport.jms.connection.reconnectRetries")) {
        	cp.setReconnectRetries(Integer.parseInt(config.get("rio.umb.bean.transport.jms.connection.reconnectRetries")));
        } else {
        	cp.setReconnectRetries(5);
        }
        if(config.containsKey("rio.umb.bean.transport.jms.connection.reconnectRetryWaitInMillis")) {
        	cp.setReconnectRetryWaitInMillis(Integer.parseInt(config.get("rio.umb.bean.transport.jms.connection.reconnectRetryWaitInMillis")));
        } else {
        	cp.setReconnectRetryWaitInMillis(3000);
        }
        try {
        	// The session is created before the producer, which depends on it; a failure at either
        	// step is logged and rethrown as ClientCreationException naming the client key.
        	session = JCSMPFactory.onlyInstance().createSession(properties);
        	logger.info("ClientKey:{} creating publish  Solace session to the Solace Broker using properties {}",
                    getConfiguration().getRegistryInfo().getClientKey(), properties.toString());
        } catch (Exception e) {
            logger.error("ClientKey:{} failure to create Solace session ", getConfiguration().getRegistryInfo().getClientKey(), e);
            throw new ClientCreationException(String.format("ClientKey:%s failure to create Solace session ", getConfiguration().getRegistryInfo().getClientKey()), e);
        }
        try {
            // Registering callbackHandler here routes the producer's acknowledgement and error
            // events for every message to the caller's UmbPublishCallbackHandler.
            producer = session.getMessageProducer(callbackHandler);
            logger.info("ClientKey:{} creating publish  Solace producer to the Solace Broker with {}",
                    getConfiguration().getRegistryInfo().getClientKey(),"userName:"+this.username);
        } catch (Exception e) {
            logger.error("ClientKey:{} failure to create Solace producer ", getConfiguration().getRegistryInfo().getClientKey(), e);
            throw new ClientCreationException(String.format("ClientKey:%s failure to create Solace producer ", getConfiguration().getRegistryInfo().getClientKey()), e);
        }
  
        logger.info("ClientKey:{} creating publish connection to the JMS Broker with {}",
        		getConfiguration().getRegistryInfo().getClientKey(), "userName::"+this.username);
         

        logger.info("Successfully connected to the Solace Broker.");
        logger.debug("doInitialise(): Producer= {}", producer);
        // The subclass hook runs only after the session and producer both exist, just before
        // RUNNING is reported.
        initialised();

        return UmbLifecycle.State.RUNNING;
    }
    
    @Override
    protected void doShutdown() {
        // The null guard lets shutdown run without a prior initialisation, or a second time; the
        // disconnect time is recorded in every case.
        if (session != null) {
            session.closeSession();
            logger.debug("doShutdown(): Closed the session= {}", session);
            session = null;
        }
        
        clientStatistics.setDisconnectedTimeMs(System.currentTimeMillis());
        
        super.doShutdown();
    }

    
    /*
     * Statistics Members
     */
    
    /**
     * Get the last captured statistics.
     * 
     * @return the last captured statistics, or <code>null</code> if marshalling failed.
     */
    @Override
    protected String getStatistics() {
        // Stays null, and is returned as null, when marshalling fails.
        String statistics = null;
        
        try {
            final StringWriter w = new StringWriter();
            // The published count is reset only after marshalling succeeds, so each report covers
            // messages since the last successful report; after a failure the count keeps growing.
            JAXB.marshal(clientStatistics, w);
            statistics = w.toString();
            
            // Reset the number of messages attribute
            clientStatistics.resetNumberOfMessagesPublished();
            
            if (logger.isDebugEnabled()) {
                logger.debug("getStatistics(): Marshalled the UMB Publisher Statistics for= '{}': \n{}", getConfiguration().getRegistryInfo().getClientKey(), statistics);
            }
        } catch (Exception e) {
            logger.warn("Failed marshalling the UMB Publisher JmsUmbPublisherStatistics. ", e);
        }
        
        return statistics;
    }
         
    /**
     * Get the Heart-Beat Interval. Check the {@link PublishingConfiguration}
     * for an over-riding value.
     * 
     * @return the Heart-Beat Interval.
     */
    @Override
    protected Long getHeartBeatIntervalMs() {
        // Starts from the superclass value, which a non-empty, parsable configuration entry
        // overrides, e.g. "15000" gives 15000, while "abc" is logged and ignored.
        Long value = super.getHeartBeatIntervalMs();
        
        final String rawValue = publishConfiguration.getConfiguration().get(PROPERTY_HEARTBEAT_INTERVAL_MS);
        if (rawValue != null && !rawValue.isEmpty()) {
            try {
                value = Long.parseLong(rawValue);
                logger.debug("getHeartBeatIntervalMs(): Parsed an over-riding value= {}", value);
            } catch (NumberFormatException e) {
                logger.warn("Ignoring an invalid UMB Client Heart Beat Interval value= {}", rawValue, e);
            }
        }
        
        return value;
    }

    /**
     * Get the Statistics Callback Interval. Check the {@link PublishingConfiguration}
     * for an over-riding value.
     * 
     * @return the Statistics Callback Interval.
     */
    @Override
    protected Long getStatisticsCallbackIntervalMs() {
        // Follows the same override rule as the heartbeat interval, but reads the statistics
        // interval key.
        Long value = super.getStatisticsCallbackIntervalMs();
        
        final String rawValue = publishConfiguration.getConfiguration().get(PROPERTY_STATISTICS_INTERVAL_MS);
        if (rawValue != null && !rawValue.isEmpty()) {
            try {
                value = Long.parseLong(rawValue);
                logger.debug("getStatisticsCallbackIntervalMs(): Parsed an over-riding value= {}", value);
            } catch (NumberFormatException e) {
                logger.warn("Ignoring an invalid UMB Client JmsUmbPublisherStatistics Callback Interval value= {}", rawValue, e);
            }
        }
        
        return value;
    }

    /**
     * Hook method to AbstractSolaceUmbPublisher's sub-class to set the Name for this UMB Client.
     */
    void initialised() {
        
    }
    
    /**
     * The {@link JCSMPStreamingPublishEventHandler} to handle Events from the
     * {@link XMLMessageProducer}.
     */
    private final class PublisherCallbackHandler implements JCSMPStreamingPublishEventHandler {
        
        /**
         * May be null; each callback checks for this, and events are dropped when no handler was
         * supplied.
         */
        final UmbPublishCallbackHandler umbPublishCallbackHandler;
        
        PublisherCallbackHandler(UmbPublishCallbackHandler umbPublishCallbackHandler) {
            this.umbPublishCallbackHandler = umbPublishCallbackHandler;
        }
        
        /**
         * The JCSMPException is wrapped in an UmbPublishException naming the message id, and the
         * broker's timestamp is passed on unchanged.
         */
        public void handleError(String messageID, JCSMPException error, long timestamp) {
            if (umbPublishCallbackHandler  != null) {
                umbPublishCallbackHandler.onPublishError(messageID, new UmbPublishException(String.format("Encountered error when publishing message with messageID:%s", messageID), error), timestamp);
            }
        }

        /**
         * The broker's positive response is reported to the caller as the payload having been
         * delivered.
         */
        public void responseReceived(String messageID) {
            if (umbPublishCallbackHandler != null) {
                umbPublishCallbackHandler.onPayloadDelivered(messageID);
            }
        }

    }
}
