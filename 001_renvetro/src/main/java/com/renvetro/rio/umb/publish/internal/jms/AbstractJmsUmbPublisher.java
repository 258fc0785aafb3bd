/*
 * Publishes payloads over JMS. The constructor parses the transport configuration into a map of
 * string settings. doInitialise then decrypts credentials if asked, builds the connection factory
 * through JNDI or natively, resolves the destination, parses the delivery mode and opens one
 * Connection. Each publishing thread lazily gets its own Session and MessageProducer from
 * ThreadSessionProvider. Every publish overload funnels into publish(payload, metaData), which
 * asks the supplied JmsMessageCreator for a Message and sends it. Statistics on connect, publish
 * and disconnect times and the message count are marshalled for the statistics callback.
 */
package com.renvetro.rio.umb.publish.internal.jms;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.internal.util.Desencryptor;
import com.renvetro.rio.umb.client.UmbErrorListener;
import com.renvetro.rio.umb.client.internal.jms.UmbConnectionFactory;
import com.renvetro.rio.umb.exception.ClientCreationException;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.publish.UmbPublishException;
import com.renvetro.rio.umb.publish.internal.AbstractUmbPublisher;
import com.renvetro.rio.umb.util.reflect.proxy.MethodRestrictingInvocationHandler;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Abstract implementation of UmbPublisher using JMS. An extending class supplies a {@code JmsMessageCreator}
 * which builds the JMS Message out of each payload.</p>
 * <p>To access additional properties such as the delivery mode, just call them eg. getProducer().getPriority()
 * The returned Connection, Session and Producer are restricted proxies.</p>
 * @see UmbPublisher
 */
public abstract class AbstractJmsUmbPublisher<T> extends AbstractUmbPublisher<T> {
    /** The key for the name of the JMS Connection Factory */
    public static final String PROPERTY_CONNECTION_FACTORY_NAME = "rio.umb.transport.jms.connection.factory.name";
    /** The key for the JMS Connection Username */
    public static final String PROPERTY_CONNECTION_USERNAME = "rio.umb.transport.jms.connection.username";
    /** The key for the JMS Connection Password */
    public static final String PROPERTY_CONNECTION_PASSWORD = "rio.umb.transport.jms.connection.password";
    /** The key for the JNDI security credentials */
    public static final String PROPERTY_CONNECTION_CRED = "java.naming.security.credentials";
    /** The property telling whether the creds are stored encrypted */
    public static final String PROPERTY_ENCRYPT = "rio.umb.transport.jms.connection.encrypt";
    /** The key for the name of the JMS Destination */
    public static final String PROPERTY_DESTINATION_NAME = "rio.umb.transport.jms.destination.name";
    /** The key for the default Message Delivery Mode value */
    public static final String PROPERTY_DELIVERY_MODE = "rio.umb.transport.jms.delivery.mode";
    
    /**
     * Setting key; any value other than exactly NonJNDI keeps the JNDI path.
     */
    private static final String PROPERTY_INSTANTIATION = "rio.umb.transport.jms.connection.instantiation";
    /**
     * Setting key; any value other than exactly QUEUE, including an absent one, makes the
     * destination a topic.
     */
    private static final String PROPERTY_DESTINATION_TYPE = "rio.umb.transport.jms.connection.destination.type";
    
    /** System property to determine if the call is for SSL */
    private static final String PROPERTY_SSL_ENABLE = "rio.umb.transport.jms.connection.ssl_enable";
    /** The constants use by Broker to choose t/p URL */
    private static final String JAVA_NAMING_PROVIDER_URL = "java.naming.provider.url";
    /**
     * Same key string as PROPERTY_CONNECTION_FACTORY_NAME, so in SSL mode the SSL factory name
     * overwrites the factory name inside the naming environment.
     */
    private static final String JMS_CONTEXT_FACTORY = "rio.umb.transport.jms.connection.factory.name";
    private static final String SSL_URL = "rio.umb.bean.transport.jms.connection.ssl.url";
    private static final String SSL_CONTEXT_FACTORY = "rio.umb.transport.jms.connection.ssl.factory.name";
    /**
     * Put into the naming environment with value ssl when SSL is on, and removed from it when SSL
     * is off.
     */
    private static final String TIBCO_EMS_SECURITY_PROTOCOL = "com.tibco.tibjms.naming.security_protocol";
    private static final String SOLACE_JMS_SSL_VALIDATE_CERTIFICATE = "Solace_JMS_SSL_ValidateCertificate";

    /**
     * Compared with equals, so the match is case-sensitive: nonjndi still selects JNDI.
     */
    private static final String NON_JNDI = "NonJNDI";
    private static final String QUEUE = "QUEUE";
    private static final String SSL = "ssl";

    /**
     * Setting key for the JNDI initial factory; a value containing solace switches the SSL default
     * in initialiseNaming.
     */
    private static String JAVA_NAMING_FACTORY_INITIAL = "java.naming.factory.initial";
    private static String SOLACE = "solace";
    
    /** The SLF4J Logger implementation instance. **/
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /** Optional UMB Error Listener. */
    private final UmbErrorListener errorListener;

    /**
     * Parsed once in the constructor; every later read of settings goes through its map.
     */
    private final PublishingConfiguration publishConfiguration;
    /**
     * Fields from here to isTopic are set by doInitialise and stay null or false until it runs.
     */
    private ConnectionFactory connectionFactory;
    private Destination destination;
    private String username;
    private String password;
    private String encrypt;
    private Connection connection;
    /**
     * Null until doInitialise finishes, so publishing or asking for a session or producer before
     * then fails.
     */
    private ThreadSessionProvider threadSessionProvider;
    private final JmsMessageCreator<T> messageCreator;
    private boolean isJndi;
    private boolean isTopic;

    /** default value of ssl flag */
    private static final Boolean DEFAULT_IS_SSL = Boolean.FALSE;
    /** default value of ssl flag for Solace */
    private static final Boolean DEFAULT_SOLACE_IS_SSL = Boolean.TRUE;

    /**
     * Shared by all instances of every subclass; set once when the class loads and overwritten by
     * initialiseNaming whenever a Solace factory is configured.
     */
    private static Boolean IS_SSL;
    static {
        // Boolean.valueOf gives true only for true in any letter case; any other non-empty value
        // gives false, and an unset or empty property keeps false.
        Boolean isSSL = DEFAULT_IS_SSL;
        String rawIsSSL = System.getProperty(PROPERTY_SSL_ENABLE);
        if (rawIsSSL != null && !rawIsSSL.isEmpty()) {
            isSSL = Boolean.valueOf(rawIsSSL);
        }
        IS_SSL = isSSL;
    }

    /**
     * Updated on connect, after each successful send and on shutdown; getStatistics resets its
     * message count.
     */
    private final JmsUmbPublisherStatistics clientStatistics = new JmsUmbPublisherStatistics();

    // ===========================================================================
    protected AbstractJmsUmbPublisher(RegistryService registryService, Environment environment, Configuration configuration,
                                      UmbErrorListener listener, JmsMessageCreator<T> messageCreator) {
        // Uses the superclass constructor without a callback handler, so
        // getUmbPublishCallbackHandler returns null for these publishers.
        super(registryService, environment, configuration);
        errorListener = listener;
        this.messageCreator = messageCreator;
        final String rawConfig = configuration.getConnectivityInfo().getTransportConfiguration();
        try {
            // A DataBindingException from malformed XML is rethrown as ConfigurationException
            // carrying the raw text, so a bad configuration fails at construction rather than at
            // initialise.
            publishConfiguration = JAXB.unmarshal(new StringReader(rawConfig), PublishingConfiguration.class);
        } catch (DataBindingException e) {
            final StringBuilder sb = new StringBuilder(64);
            sb.append("The Transport Configuration is invalid= ").append(rawConfig);
            throw new ConfigurationException(sb.toString(), e);
        }
    }

    // ===========================================================================
    @Override
    final public void publish(T payload) throws UmbPublishException {
        // A null metaData is passed on to the JmsMessageCreator, whose contract says it may be
        // null.
        publish(payload, null);
    }

    /**
     * Precondition: doInitialise has run. The message is built from the calling thread's Session,
     * so the Session and the producer that sends it belong to the same thread.
     */
    @Override
    public final void publish(T payload, Map<String, String> metaData) throws UmbPublishException {

        Message jmsMsg = null;

        try {
            // Any exception here, including a ClientCreationException from creating this thread's
            // Session, is wrapped as UmbPublishException.
            jmsMsg = messageCreator.createJmsMessage(threadSessionProvider.getSession(), payload, metaData);
            logger.debug("publish(): Created JMS Message= {}", jmsMsg);
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder(64);
            sb.append("FAILED to create a JMS Message for Payload= ").append(payload);
            throw new UmbPublishException(sb.toString(), e);
        }

        try {
            // Only JMSException is wrapped below; a ClientCreationException from lazily creating
            // this thread's producer propagates unchanged.
            threadSessionProvider.getProducer().send(jmsMsg);
            logger.debug("publish(): PUBLISHED");
            // Statistics change only after send returns, so a failed send is never counted.
            clientStatistics.setLastPublishedTimeMs(System.currentTimeMillis());
            clientStatistics.incrementNumberOfMessagesPublished();
        }
        catch (JMSException e) {
            final StringBuilder sb = new StringBuilder(64);
            sb.append("FAILED to publish the JMS Message= ").append(jmsMsg);
            throw new UmbPublishException(sb.toString(), e);
        }

    }

    /**
     * Null and empty lists are refused; otherwise payloads go out one by one in list order, and
     * the first failure stops the loop with the earlier payloads already sent.
     */
    @Override
    public final void publish(List<T> payloads) throws UmbPublishException {
        // Check the List
        if (payloads == null) {
            throw new IllegalArgumentException("Cannot publish a null List of payloads.");
        }
        if (payloads.isEmpty()) {
            throw new IllegalArgumentException("Cannot publish an empty List of payloads.");
        }

        if(logger.isDebugEnabled()) {
            logger.debug("publish(List): About to publish {} Payloads.", payloads.size());
        }
        // Publish each Payload in turn
        for (T payload : payloads) {
            publish(payload);
        }
    }

    /**
     * Same rules as the list overload, each key sent with its value as metadata; the order follows
     * the map's own iteration order.
     */
    @Override
    public final void publish(Map<T, Map<String, String>> payloadToMetaData) throws UmbPublishException {
        // Check the Map
        if (payloadToMetaData == null) {
            throw new IllegalArgumentException("Cannot publish a null Map of payloads.");
        }
        if (payloadToMetaData.isEmpty()) {
            throw new IllegalArgumentException("Cannot publish an empty Map of payloads.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("publish(List): About to publish {} Payloads.", payloadToMetaData.size());
        }
        // Publish each Payload in turn
        for (Map.Entry<T, Map<String, String>> dataset: payloadToMetaData.entrySet()) {
            publish(dataset.getKey(), dataset.getValue());
        }
    }

    // ===========================================================================
    public final ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public final Destination getDestination() {
        return destination;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }

    /**
     * Builds a new proxy on every call around the connection held at that moment; before
     * doInitialise the proxy wraps null.
     */
    public final Connection getConnection() {
        final MethodRestrictingInvocationHandler ih =
                new MethodRestrictingInvocationHandler(connection, false, "close");
        ih.addMethods("start", "stop", "setClientID", "setExceptionListener");

        final Class<?>[] interfaces = { Connection.class };
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, ih);
    }

    /**
     * The target Session is the calling thread's, created on first use, so a proxy obtained on one
     * thread keeps pointing at that thread's Session even if passed to another.
     */
    public final Session getSession() {
        final MethodRestrictingInvocationHandler ih =
                new MethodRestrictingInvocationHandler(threadSessionProvider.getSession(), false, "close");
        ih.addMethods("commit", "rollback", "recover", "setMessageListener", "unsubscribe");

        final Class<?>[] interfaces = { Session.class };
        return (Session) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, ih);
    }

    /**
     * As with getSession, the wrapped producer is the calling thread's; values set through it
     * apply only to that thread's producer, whose delivery mode starts at the one parsed in
     * doInitialise.
     */
    public final MessageProducer getProducer() {
        final MethodRestrictingInvocationHandler ih =
                new MethodRestrictingInvocationHandler(threadSessionProvider.getProducer(), false, "close");

        ih.addMethods("setDeliveryMode", "setDisableMessageID", "setDisableMessageTimestamp");
        ih.addMethods("setPriority", "setTimeToLive");

        final Class<?>[] interfaces = { MessageProducer.class };
        return (MessageProducer) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, ih);
    }

    /**
     * Order matters: credentials are decrypted before they are read, the naming context is created
     * before the SSL flag is consulted, and the connection must exist before the per-thread
     * session provider is built. Configuration faults throw ConfigurationException, while a broker
     * connection failure throws ClientCreationException.
     */
    @Override
    protected UmbLifecycle.State doInitialise() {
        // Initialise the super class as well: Heart Beats, etc.
        super.doInitialise();
        final Map<String, String> config = publishConfiguration.getConfiguration();

        // Set up the Connection Factory
        // check if we have to decrypt the creds
        encrypt = config.get(PROPERTY_ENCRYPT);

        // Only the exact value encrypted triggers decryption; both the connection password and the
        // JNDI credentials entries in config are replaced with their decrypted values.
        if (encrypt != null && "encrypted".equals(encrypt)) {
            final Desencryptor decryptor = new Desencryptor();
            config.put(PROPERTY_CONNECTION_PASSWORD, decryptor.decrypt(config.get(PROPERTY_CONNECTION_PASSWORD)));
            config.put(PROPERTY_CONNECTION_CRED, decryptor.decrypt(config.get(PROPERTY_CONNECTION_CRED)));
        }

        // Example: instantiation absent gives JNDI; NonJNDI gives the native factory.
        isJndi = config.get(PROPERTY_INSTANTIATION) == null || !config.get(PROPERTY_INSTANTIATION).equals(NON_JNDI);
        // Example: destination type absent or Topic gives a topic; QUEUE gives a queue.
        isTopic = config.get(PROPERTY_DESTINATION_TYPE) == null || !config.get(PROPERTY_DESTINATION_TYPE).equals(QUEUE);

        if (isJndi) {
            final Context namingContext = initialiseNaming();

            String jndiName = config.get(PROPERTY_CONNECTION_FACTORY_NAME);
            
            // In SSL mode the factory name comes from the SSL key instead, when that key is set.
            if (IS_SSL && config.get(SSL_CONTEXT_FACTORY) != null) {
                // IS_SSL is read after initialiseNaming, so a Solace factory's default of true
                // already applies at this point.
                jndiName = config.get(SSL_CONTEXT_FACTORY);
            }
            
            connectionFactory = UmbConnectionFactory.createJNDIConnectionFactory(namingContext, jndiName, config, "JMS Connection Factory");

            // Look up the Username and Password
            username = config.get(PROPERTY_CONNECTION_USERNAME);
            // Username and password are set only on this JNDI path; after decryption the password
            // is the plain value.
            password = config.get(PROPERTY_CONNECTION_PASSWORD);
            logger.debug("doInitialise(): Username= '{}'", username);

            // Look up the Destination
            jndiName = config.get(PROPERTY_DESTINATION_NAME);
            try {
                // Any lookup failure, including an unconfigured name, leaves destination null;
                // ThreadSessionProvider then creates a topic or queue from the configured name.
                destination = lookup(namingContext, jndiName, "JMS Destination");
            } catch (Exception ex) {
                logger.warn("unable to find {} in jndi, using it directly", jndiName);
            }
            // Close down the Naming Context
            try {
                // Closed once the factory and destination are resolved, since nothing later needs
                // it; a close failure is only logged.
                if (namingContext != null) {
                    namingContext.close();
                }
            } catch (NamingException e) {
                logger.warn("Non-fatal error closing the Naming Context. ", e);
            }
        } else {
            // Username and password stay unset on this path, so the connection below is opened
            // with the no-argument createConnection.
            connectionFactory = UmbConnectionFactory.createNativeConnectionFactory(config, "JMS Connection Factory");
        }

        // Initialise the default Delivery Mode value: i.e. PERSISTENT
        // The JMS API defines only the two standard in int form: 1=NON_PERSISTENT, 2=PERSISTENT.
        int deliveryMode = DeliveryMode.PERSISTENT;
        // Example: absent or empty keeps PERSISTENT; 1 gives NON_PERSISTENT; 5 is kept with a
        // warning; abc throws ConfigurationException.
        final String rawDeliveryMode = config.get(PROPERTY_DELIVERY_MODE);
        if (rawDeliveryMode != null && !rawDeliveryMode.isEmpty()) {
            // Attempt to parse the raw value.
            try {
                deliveryMode = Integer.parseInt(rawDeliveryMode);
                logger.debug("doInitialise(): Parsed Delivery Mode= {} ", deliveryMode);
                if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT) {
                    logger.warn("Detected the use of a non-standard Delivery Mode, {}.", deliveryMode);
                }
            } catch (Exception e) {
                final StringBuilder sb = new StringBuilder(64);
                sb.append("Failed to parse the raw Delivery Mode= ").append(rawDeliveryMode);
                throw new ConfigurationException(sb.toString(), e);
            }
        }

        try {
            // Null and empty count alike here: both missing gives an anonymous connection.
            if ((username == null || username.isEmpty()) && (password == null || password.isEmpty())) {
                logger.info("ClientKey:{} creating publish connection to the JMS Broker with no password"
                    , getConfiguration().getRegistryInfo().getClientKey());

                connection = connectionFactory.createConnection();
            } else {
                // Reached when at least one is non-empty; an empty but non-null partner is
                // allowed, so username app with password empty calls createConnection with app and
                // an empty password, while a null partner is refused.
                if (username == null || password == null) {
                    logger.info("ClientKey:{} creating publish connection to the JMS Broker error with Configuration::{}"
                        , getConfiguration().getRegistryInfo().getClientKey(), "userName::" + username );

                    final String msg = new StringBuilder(64)
                            .append("The Username/Password combination is invalid= '").append(username)
                            .append("'").toString();
                    throw new ConfigurationException(msg);
                }

                logger.info("ClientKey:{} creating publish connection to the JMS Broker with {}"
                    , getConfiguration().getRegistryInfo().getClientKey(), "userName::" + username);
                connection = connectionFactory.createConnection(username, password);
            }
            // Recorded only after the connection was created.
            clientStatistics.setConnectedTimeMs(System.currentTimeMillis());
            final String jmsClientId = getConfiguration().getRegistryInfo().getClientKey();

            if (errorListener != null) {
                // Wraps the listener so a RuntimeException it throws on a connection error is
                // logged instead of escaping into the JMS provider.
                connection.setExceptionListener(new DelegatingExceptionListener(errorListener));
            }
            logger.debug("doInitialise(): Set the JMS Connection Client Id to '{}'", jmsClientId);
            logger.info("Successfully connected to the JMS Broker.");
            logger.debug("doInitialise(): Connection= {}", connection);

        } catch (JMSException e) {
            // Any JMSException from creating the connection or setting the listener ends
            // initialisation here.
            logger.error("ClientKey:{} creating subscription connection to the JMS Broker "
                , getConfiguration().getRegistryInfo().getClientKey());
            throw new ClientCreationException("Failed connecting to the JMS Broker. ", e);
        }

        // Initialise the publishing Message Producer: need one per thread
        threadSessionProvider = new ThreadSessionProvider(connection, destination,
                config.get(PROPERTY_DESTINATION_NAME), deliveryMode);
        // Called after the session provider exists, so an overriding subclass can already publish
        // or obtain sessions.
        initialised();

        return UmbLifecycle.State.RUNNING;
    }

    /**
     * Closing the JMS connection also closes the sessions and producers made from it; on a close
     * failure the field is left set and only a warning is logged.
     */
    @Override
    protected void doShutdown() {
        // Shutdown the Connection
        if (connection != null) {
            try {
                connection.close();
                logger.debug("doShutdown(): Closed the Connection= {}", connection);
                connection = null;
            } catch (JMSException e) {
                logger.warn("Failed to close the JMS Connection.", e);
            }
        }
        // Recorded whether or not the close succeeded.
        clientStatistics.setDisconnectedTimeMs(System.currentTimeMillis());
        // Proceed to shutdown the super class
        super.doShutdown();
    }

    /**
     * Returns null if marshalling fails, and the message count is then left unreset.
     */
    @Override
    protected String getStatistics() {
        String statistics = null;
        // Get the Statistics
        try {
            final StringWriter w = new StringWriter();
            JAXB.marshal(clientStatistics, w);
            statistics = w.toString();
            // Resetting after marshalling makes each report count the messages published since the
            // previous report.
            clientStatistics.resetNumberOfMessagesPublished();
            if (logger.isDebugEnabled()) {
                final StringBuilder sb = new StringBuilder(64);
                sb.append("getStatistics(): Marshalled the UMB Publisher Statistics for= '").append(getConfiguration().getRegistryInfo().getClientKey());
                sb.append("': \n").append(statistics);
                logger.debug(sb.toString());
            }
        } catch (Exception e) {
            logger.warn("Failed marshalling the UMB Publisher JmsUmbPublisherStatistics. ", e);
        }
        return statistics;
    }

    /**
     * Example: an override of 5000 returns 5000; a value such as 5s is logged and the superclass
     * value kept.
     */
    @Override
    protected Long getHeartBeatIntervalMs() {
        Long value = super.getHeartBeatIntervalMs();

        // Is there an over-riding value?
        final String rawValue = publishConfiguration.getConfiguration().get(PROPERTY_HEARTBEAT_INTERVAL_MS);
        if (rawValue != null && !rawValue.isEmpty()) {
            // Parse the raw value.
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
     * Same override rule as the heart beat interval: a parseable setting wins, anything
     * unparseable keeps the superclass value.
     */
    @Override
    protected Long getStatisticsCallbackIntervalMs() {
        Long value = super.getStatisticsCallbackIntervalMs();

        // Is there an over-riding value?
        final String rawValue = publishConfiguration.getConfiguration().get(PROPERTY_STATISTICS_INTERVAL_MS);
        if (rawValue != null && !rawValue.isEmpty()) {
            // Parse the raw value.
            try {
                value = Long.parseLong(rawValue);
                logger.debug("getStatisticsCallbackIntervalMs(): Parsed an over-riding value= {}", value);
            } catch (NumberFormatException e) {
                logger.warn("Ignoring an invalid UMB Client JmsUmbPublisherStatistics Callback Interval value= {}", rawValue, e);
            }
        }

        return value;
    }

    // ===========================================================================
    // Hook for subclasses; does nothing by default.
    void initialised() { }

    // ===========================================================================
    private Context initialiseNaming() {
        // Builds the JNDI environment from a copy of the settings, adjusts the SSL entries and
        // opens an InitialContext; any NamingException becomes ConfigurationException.
        try {
            final Map<String, String> config = publishConfiguration.getConfiguration();
            // The Hashtable is a copy, so the SSL edits below do not change the settings map.
            final Hashtable<String, String> environment = new Hashtable<String, String>(config);

            if (config != null && config.get(JAVA_NAMING_FACTORY_INITIAL) != null
                && config.get(JAVA_NAMING_FACTORY_INITIAL).contains(SOLACE)) {

                // For Solace the default flips to true; the system property still wins, and the
                // result overwrites the class-wide IS_SSL.
                Boolean isSSL = DEFAULT_SOLACE_IS_SSL;
                String rawIsSSL = System.getProperty(PROPERTY_SSL_ENABLE);
                if (rawIsSSL != null && !rawIsSSL.isEmpty()) {
                    isSSL = Boolean.valueOf(rawIsSSL);
                }
                IS_SSL = isSSL;
            }

            if(IS_SSL) {
                environment.put(TIBCO_EMS_SECURITY_PROTOCOL, SSL);

                // When an SSL URL is configured it replaces the provider URL used by the context.
                if (environment.containsKey(SSL_URL)) {
                    environment.put(JAVA_NAMING_PROVIDER_URL, environment.get(SSL_URL));
                }

                if (environment.containsKey(SSL_CONTEXT_FACTORY)) {
                    environment.put(JMS_CONTEXT_FACTORY, environment.get(SSL_CONTEXT_FACTORY));
                }
                if (config != null && config.get(JAVA_NAMING_FACTORY_INITIAL) != null
                    && config.get(JAVA_NAMING_FACTORY_INITIAL).contains(SOLACE)) {

                    // Set only for Solace factories while SSL is on.
                    environment.put(SOLACE_JMS_SSL_VALIDATE_CERTIFICATE, "true");
                }
            } else {
                // Ensures the protocol key is absent from the environment when SSL is off, even if
                // the settings contain it.
                if (environment.containsKey(TIBCO_EMS_SECURITY_PROTOCOL)) {
                    environment.remove(TIBCO_EMS_SECURITY_PROTOCOL);
                }
            }

            final Context namingContext = new InitialContext(environment);
            logger.debug("initialiseNaming(): Created Naming Context= {}", namingContext);
            return namingContext;
        } catch (NamingException e) {
            throw new ConfigurationException("Could not connect to the JNDI Context. ", e);
        }
    }

    /**
     * Throws ConfigurationException for a null or empty name or a failed lookup; the unchecked
     * cast means a wrong object type only shows up at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <N> N lookup(Context namingContext, String jndiName, String label) {
        if (jndiName == null || jndiName.isEmpty()) {
            throw new ConfigurationException(new StringBuilder(64).append("The ").append(label).append(" JNDI Name is not configured.").toString());
        }

        try {
            logger.debug("lookup(): {} JNDI Name= '{}'", label, jndiName);
            final N found = (N) namingContext.lookup(jndiName);
            logger.debug("lookup(): Named Object= {}", found);
            return found;
        } catch (NamingException e) {
            final StringBuilder sb = new StringBuilder(64);
            sb.append("Failed to lookup the ").append(label);
            throw new ConfigurationException(sb.toString(), e);
        }
    }

    /**
     * Hands each thread its own Session and MessageProducer on the shared connection, created the
     * first time that thread asks.
     */
    private final class ThreadSessionProvider {
        private final Logger logger = LoggerFactory.getLogger(ThreadSessionProvider.class);

        private final Connection connection;
        private Destination destination;
        private final String destinationName;
        private final int deliveryMode;

        /**
         * Non-transacted and auto-acknowledged; if creation throws, nothing is stored, so the
         * thread's next call tries again.
         */
        private final ThreadLocal<Session> localSession = new ThreadLocal<Session>() {
            @Override
            protected Session initialValue() {
                try {
                    final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    logger.info("Successfully created a JMS Session.");
                    logger.debug("doInitialise(): Session= {}", session);
                    return session;
                } catch (JMSException e) {
                    throw new ClientCreationException("Failed to create the JMS Session. ", e);
                }
            }
        };

        /**
         * Calls localSession.get, so the producer is always made on the same thread's Session.
         */
        private final ThreadLocal<MessageProducer> localProducer = new ThreadLocal<MessageProducer>() {
            @Override
            protected MessageProducer initialValue() {
                try {
                    // The first producer created with no looked-up destination stores a topic or
                    // queue built from the name, and later producers reuse it.
                    if(destination == null) {
                        if (isTopic) {
                            destination = localSession.get().createTopic(destinationName);
                        } else {
                            destination = localSession.get().createQueue(destinationName);
                        }
                    }
                    final MessageProducer producer = localSession.get().createProducer(destination);
                    // Each new producer starts with the delivery mode parsed in doInitialise.
                    producer.setDeliveryMode(deliveryMode);
                    logger.debug("doInitialise(): Default Delivery Mode= {}", deliveryMode);
                    logger.info("Successfully created the publishing Message Producer.");
                    logger.debug("doInitialise(): MessageProducer= " + producer);
                    return producer;
                } catch (JMSException e) {
                    throw new ClientCreationException("Failed to create the JMS Message Producer. ", e);
                }
            }
        };

        /**
         * The destination may be null when the JNDI lookup failed or the native path was used; the
         * name is then used to create it.
         */
        private ThreadSessionProvider(Connection connection, Destination destination, String destinationName,
                                      int deliveryMode) {
            this.connection = connection;
            this.destination = destination;
            this.destinationName = destinationName;
            this.deliveryMode = deliveryMode;
        }

        /**
         * Triggers lazy Session creation for the calling thread.
         */
        private Session getSession() {
            return localSession.get();
        }

        /**
         * Triggers lazy Session and producer creation for the calling thread.
         */
        private MessageProducer getProducer() {
            return localProducer.get();
        }
    }

}
