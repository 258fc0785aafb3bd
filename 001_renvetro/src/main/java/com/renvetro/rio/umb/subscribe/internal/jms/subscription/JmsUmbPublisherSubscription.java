/*
 * Connects to a JMS broker and consumes one configured destination, handing each message to a
 * handler made by the supplied factory. The constructor merges the publisher's JAXB transport
 * configuration, the subscriber's credentials and the control overrides into one map that every
 * later step reads. initialise must run first: it opens or reuses a pooled connection, derives
 * payload type and acknowledgement mode, builds the session, destination and consumer, and starts
 * a worker thread or an asynchronous listener. start then starts the connection and releases the
 * start latch, and shutdown stops the workers, waits on the stop latch and releases the pooled
 * connection by reference count.
 */
package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import com.renvetro.rio.registry.data.ClientConfiguration;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.PayloadFilterConfiguration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.internal.util.Desencryptor;
import com.renvetro.rio.umb.client.internal.jms.UmbConnectionFactory;
import com.renvetro.rio.umb.exception.ClientCreationException;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.publish.internal.jms.PublishingConfiguration;
import com.renvetro.rio.umb.subscribe.UmbMessageHandler;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.exception.UmbSubscriptionException;
import com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter;
import com.renvetro.rio.umb.subscribe.payload.BatchPayload;
import com.renvetro.rio.umb.subscribe.payload.IndividualPayload;
import com.renvetro.rio.umb.subscribe.payload.PayloadType;
import com.renvetro.rio.umb.subscribe.payload.internal.jms.JmsPayloadConverterFactory;
import com.renvetro.rio.umb.util.reflect.proxy.MethodRestrictingInvocationHandler;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter is the content type that the message converter's convert(Message) returns;
 * the handler's onPayload parameter must match it or initialise fails.
 */
public final class JmsUmbPublisherSubscription<T> implements ViewableJmsUmbSubscription{

    private static final Logger logger = LoggerFactory.getLogger(JmsUmbPublisherSubscription.class);

    private static final String PROPERTY_CONNECTION_FACTORY_NAME = "rio.umb.transport.jms.connection.factory.name";

    private static final String PROPERTY_CONNECTION_USERNAME = "rio.umb.transport.jms.connection.username";

    private static final String PROPERTY_CONNECTION_PASSWORD = "rio.umb.transport.jms.connection.password";

    public static final String PROPERTY_ENCRYPT = "rio.umb.transport.jms.connection.encrypt";

    private static final String PROPERTY_DESTINATION_NAME = "rio.umb.transport.jms.destination.name";

    private static final String PROPERTY_IS_DURABLE = "rio.umb.transport.jms.is_durable";

    private static final String PROPERTY_INSTANTIATION = "rio.umb.transport.jms.connection.instantiation";

    private static final String PROPERTY_DESTINATION_TYPE = "rio.umb.transport.jms.connection.destination.type";

    private static final String PROPERTY_IS_SYNCHRONOUS = "rio.umb.transport.jms.synchronous_subscriber";

    private static final String PROPERTY_SSL_ENABLE = "rio.umb.transport.jms.connection.ssl_enable";

    private static final String JAVA_NAMING_PROVIDER_URL = "java.naming.provider.url";

    /**
     * Same key as PROPERTY_CONNECTION_FACTORY_NAME: it holds the JNDI name of the connection
     * factory, and under SSL initialiseNaming and initialiseJms take the name from
     * SSL_CONTEXT_FACTORY when that key is set.
     */
    private static final String JMS_CONTEXT_FACTORY = "rio.umb.transport.jms.connection.factory.name";

    private static final String SSL_URL = "rio.umb.bean.transport.jms.connection.ssl.url";

    private static final String SSL_CONTEXT_FACTORY = "rio.umb.transport.jms.connection.ssl.factory.name";

    private static final String TIBCO_EMS_SECURITY_PROTOCOL = "com.tibco.tibjms.naming.security_protocol";

    private static final String SOLACE_JMS_SSL_VALIDATE_CERTIFICATE = "Solace_JMS_SSL_ValidateCertificate";

    private static final String NON_JNDI = "NonJNDI";

    private static final String QUEUE = "QUEUE";

    private static final String TRUE = "true";

    private static final String SSL = "ssl";

    public static final String PROPERTY_RIO_SOLACE_DURABLE_ID = "rio.umb.transport.jms.connection.solaceDurableID";
    
    private static final String PROPERTY_SUBSCRIPTION_ENV = "rio.umb.subscription.environment";

    private static final String PROPERTY_SHUTDOWN_WAIT_INTERVAL_MS = "rio.umb.subscription.shutdown.wait.interval.ms";

    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    private static final Long DEFAULT_SHUTDOWN_WAIT_INTERVAL_MS = 60 * 1000L;

    /**
     * Long.getLong returns the default when the system property is absent or is not a valid long,
     * so a malformed value quietly gives 60000. The constructor can still replace it per instance
     * from the transport configuration.
     */
    private static final Long SHUTDOWN_WAIT_INTERVAL_MS;

    static {
    	// Over-ride the shutdown wait interval, if configured.
    	SHUTDOWN_WAIT_INTERVAL_MS = Long.getLong(
    			PROPERTY_SHUTDOWN_WAIT_INTERVAL_MS, DEFAULT_SHUTDOWN_WAIT_INTERVAL_MS);
    }

    private static final Boolean DEFAULT_IS_DURABLE = Boolean.TRUE;

    private static final Boolean IS_DURABLE;

    private static final Boolean DEFAULT_IS_SYNCHRONOUS = Boolean.TRUE;

    private static final Boolean IS_SYNCHRONOUS;

    private static final String ENV_COB = "COB";

    private static final Boolean DEFAULT_IS_COB = Boolean.FALSE;

    private static final Boolean IS_COB;

    private static final String UNDER_SCORE = "_";

    private static String JAVA_NAMING_FACTORY_INITIAL="java.naming.factory.initial";
    private static String SOLACE="solace";

    private static final Boolean DEFAULT_IS_SSL = Boolean.FALSE;

    private static final Boolean DEFAULT_SOLACE_IS_SSL = Boolean.TRUE;

    /**
     * Not final: initialiseNaming reassigns it whenever the naming factory name contains SOLACE,
     * so one instance's initialise changes the value every later instance in the JVM reads.
     */
    private static Boolean IS_SSL;

    static {
        // Each flag keeps its default unless its system property is set and non-empty;
        // Boolean.valueOf treats anything other than a case-insensitive "true" as false, so "yes"
        // gives false.
        Boolean isDurable = DEFAULT_IS_DURABLE;
        String rawIsDurable = System.getProperty(PROPERTY_IS_DURABLE);
        if (rawIsDurable != null && !rawIsDurable.isEmpty()) {
            isDurable = Boolean.valueOf(rawIsDurable);
        }
        IS_DURABLE = isDurable;
        
        Boolean isSynchronous = DEFAULT_IS_SYNCHRONOUS;
        String rawIsSynchronous = System.getProperty(PROPERTY_IS_SYNCHRONOUS);
        if (rawIsSynchronous != null && !rawIsSynchronous.isEmpty()) {
            isSynchronous = Boolean.valueOf(rawIsSynchronous);
        }
        IS_SYNCHRONOUS = isSynchronous;
        
        Boolean isCOB = DEFAULT_IS_COB;
        String rawSubscriptionEnv = System.getProperty(PROPERTY_SUBSCRIPTION_ENV);
        if(rawSubscriptionEnv != null && !rawSubscriptionEnv.isEmpty()) {
            // Exact, case-sensitive match: "COB" turns the flag on, "cob" leaves it off. When it
            // is on, queue names, durable ids and the JMS client id all get a COB marker.
            isCOB = rawSubscriptionEnv.equals(ENV_COB);
        }
        IS_COB = isCOB;

        Boolean isSSL = DEFAULT_IS_SSL;
        String rawIsSSL = System.getProperty(PROPERTY_SSL_ENABLE);
        if(rawIsSSL != null && !rawIsSSL.isEmpty()) {
        	isSSL = Boolean.valueOf(rawIsSSL);
        }
        IS_SSL= isSSL;
    }

    private static final boolean SUBSCRIPTION_IS_TRANSACTED = false;

    /**
     * Replaced in initialise by deriveSessionCommitMode before the session is created;
     * getAcknowledgementMode reports it.
     */
    private int subscriptionAckMode = 0;//default

    private static final String SUBSCRIPTION_ACK_MODE_PROPERTY = "rio.umb.transport.jms.connection.commitmode";

    /**
     * The delimiter is passed through Pattern.quote before splitting because a bare "|" is regex
     * alternation and would split between every character.
     */
    private static final String SUBSCRIPTION_ACK_MODE_PROPERTY_DELIMITER = "|";

    private static final String SUBSCRIPTION_FILTER_CONFIG_DELIMITER = "|";

    private static final String SUBSCRIPTION_THREAD_SAFE_PROPERTY = "rio.umb.transport.jms.connection.threadsafe";

    /**
     * Process-wide pool of connections keyed by generateKey; getConnection and releaseConnection
     * are static synchronized, so every access to it is serialised on the class.
     */
    private static final Map<String, Entry> cachedConnections = new HashMap<>();

    private final String clientKey;

    private final Map<String, String> configuration;

    /**
     * Left null when the subscriber has no filter for this publisher, in which case consumers are
     * created without a message selector.
     */
    private PayloadFilterConfiguration subscriberPayloadFilterConfiguration;

    private final UmbMessageHandlerFactory<T> handlerFactory;

    private final JmsMessageConverter<T> messageConverter;

    private ConnectionFactory connectionFactory;

    private String username;

    private String password;

    private Connection connection;

    /**
     * One lifecycle object per destination; shutdown runs each in parallel and afterwards checks
     * the asynchronous ones for a shutdown exception.
     */
    private List<UmbLifecycle> shutdownTasks;

    private boolean isThreadSafe;

    /**
     * Created in initialise with one count per destination plus one that start() releases.
     */
    private CountDownLatch startLatch;

    /**
     * Created in initialise with one count per destination; shutdown waits on it for at most
     * shutdownWaitIntervalMs.
     */
    private CountDownLatch stopLatch;

    /**
     * Fixed in the constructor from the transport configuration, falling back to the JVM-wide
     * interval.
     */
    private final Long shutdownWaitIntervalMs;
    
    private final JmsUmbPublisherSubscriptionStatistics statistics;

    private final XPathConfiguration xpathConfig;

    public JmsUmbPublisherSubscription(
    		String clientKey,
    		Configuration publisherConfig,
    		SubscriptionConfiguration subscriptionConfig,
    		Map<String, String> controlConfig,
    		ClientConfiguration subscriberClientConfiguration,
    		UmbMessageHandlerFactory<T> factory,
    		JmsMessageConverter<T> converter,
    		JmsUmbPublisherSubscriptionStatistics statistics,
            XPathConfiguration xpathConfig){
        // Null or empty client keys are rejected because the key is part of the connection-cache
        // key, the JMS client id, worker names and durable ids.
        if (clientKey == null) {
            throw new IllegalArgumentException("The UMB Subscriber Client Key is null.");
        }
        if (clientKey.isEmpty()) {
            throw new IllegalArgumentException("The UMB Subscriber Client Key is empty.");
        }
        if (publisherConfig == null) {
            throw new IllegalArgumentException("The UMB Publisher Configuration is null.");
        }
        if (factory == null) {
            throw new IllegalArgumentException("The UMB Message Handler Factory is null.");
        }
        if (converter == null) {
            throw new IllegalArgumentException("The JMS Message Converter is null.");
        }
        if (statistics == null) {
        	throw new IllegalArgumentException("The JMS UMB Publisher Subscription JmsUmbPublisherStatistics is null.");
        }
        
        this.clientKey = clientKey;
        this.handlerFactory = factory;
        this.messageConverter = converter;
        this.statistics = statistics;
        this.xpathConfig = xpathConfig;

        // When several filters name the same publisher, the loop keeps the last one it sees.
        if (subscriberClientConfiguration != null && subscriberClientConfiguration.getPayloadFilterConfiguration() != null) {
            for (final PayloadFilterConfiguration payloadFilter : subscriberClientConfiguration.getPayloadFilterConfiguration()) {
                if (payloadFilter.getPublisherName().equals(subscriptionConfig.getPublisherClientKey())) {
                    this.subscriberPayloadFilterConfiguration = payloadFilter;
                }
            }
        }

        String rawConfig = publisherConfig.getConnectivityInfo().getTransportConfiguration();
        PublishingConfiguration publishConfig = null;
        try {
        	// The publisher's transport configuration is an XML document; unmarshal failures
        	// surface as ConfigurationException carrying the raw text.
        	publishConfig = JAXB.unmarshal(new StringReader(rawConfig), PublishingConfiguration.class);
        } catch (DataBindingException e) {
        	throw new ConfigurationException("The Transport Configuration is invalid= " + rawConfig , e);
        }
        // Copied into a new map so the puts below and the overrides do not change the publisher
        // configuration's own map.
        this.configuration = new HashMap<>(publishConfig.getConfiguration());

        // The same credentials are stored twice: under the standard JNDI principal/credentials
        // keys for the naming context, and under the connection keys that getConnection and
        // generateKey read.
        this.configuration.put("java.naming.security.principal", subscriptionConfig.getUsername());
        String originalPassword = subscriptionConfig.getPassword();
        // The password is decrypted only when the subscription's encrypt property is exactly
        // "encrypted"; any other value passes it through as given.
        if (subscriptionConfig.getConfiguration() != null
                && "encrypted".equals(subscriptionConfig.getConfiguration().get(PROPERTY_ENCRYPT))) {
            Desencryptor decryptor = new Desencryptor();
            originalPassword = decryptor.decrypt(originalPassword);
        }
        this.configuration.put("java.naming.security.credentials", originalPassword);

        this.configuration.put(PROPERTY_CONNECTION_USERNAME, subscriptionConfig.getUsername());
        this.configuration.put(PROPERTY_CONNECTION_PASSWORD, originalPassword);
        // Only copied when present; createMessageConsumer otherwise derives the durable index from
        // the client key.
        if (subscriptionConfig.getConfiguration() != null && subscriptionConfig.getConfiguration().get(PROPERTY_RIO_SOLACE_DURABLE_ID) != null) {
            this.configuration.put(PROPERTY_RIO_SOLACE_DURABLE_ID, subscriptionConfig.getConfiguration().get(PROPERTY_RIO_SOLACE_DURABLE_ID));
        }
      
        // Read before controlConfig is merged in, so the interval comes from the publisher's
        // transport configuration or the JVM-wide value, not from the control overrides.
        shutdownWaitIntervalMs = override(
        		this.configuration, SHUTDOWN_WAIT_INTERVAL_MS, PROPERTY_SHUTDOWN_WAIT_INTERVAL_MS);

        //Apply over-riding configuration
        if ((controlConfig != null) && !controlConfig.isEmpty()) {
        	// Applied last, so control values replace any key set above, credentials included.
        	this.configuration.putAll(controlConfig);
        }
    }

    /**
     * Builds every JMS object for the subscription; it must run before start and shutdown, which
     * rely on the connection, latches and task list set here.
     */
    public synchronized void initialise(){
        // JNDI is the default; only the exact value "NonJNDI" switches to a natively built
        // connection factory.
        final boolean isJndi = this.configuration.get(PROPERTY_INSTANTIATION) == null
                || !this.configuration.get(PROPERTY_INSTANTIATION).equals(NON_JNDI);
        // Topic is the default; only the exact value "QUEUE" selects a queue.
        final boolean isTopic = this.configuration.get(PROPERTY_DESTINATION_TYPE) == null
                || !this.configuration.get(PROPERTY_DESTINATION_TYPE).equals(QUEUE);
        Context namingContext = null;
        if (isJndi) {
            namingContext = initialiseNaming();
            initialiseJms(namingContext);
        } else {
            // The connection comes from the shared cache in both branches, so two subscriptions
            // with the same client key, username and provider URL share one JMS connection.
            this.connectionFactory = UmbConnectionFactory.createNativeConnectionFactory(
                    this.configuration, "JMS Connection Factory");
            connection = getConnection(clientKey, configuration, connectionFactory);
        }
        String threadSafeProperty = this.configuration.get(SUBSCRIPTION_THREAD_SAFE_PROPERTY);
        // Only the exact string "true" marks the subscription thread-safe; absent or any other
        // value gives false.
        if(threadSafeProperty != null && threadSafeProperty.equals(TRUE)) {
            this.isThreadSafe = true;
        } else {
            this.isThreadSafe = false;
        }

        String destinationName = this.configuration.get(PROPERTY_DESTINATION_NAME);
        logger.debug("ClientKey:{} doInitialise(): Destination Name= {}", clientKey, destinationName);
        // A single destination is wrapped in a one-element list, so the latch and task sizes below
        // are 1 and 2.
        List<String> validated = Collections.singletonList(destinationName);

        shutdownTasks = new ArrayList<>(validated.size());
        // For one destination this is a count of 2; start() counts one down.
        startLatch = new CountDownLatch(validated.size()+1);
        stopLatch = new CountDownLatch(validated.size());
        
        try {
        	// Synchronous workers run as threads in this group, named after the client key.
        	ThreadGroup tg = new ThreadGroup(clientKey+":SubscriptionWorkers");
            for (String name : validated) {
                destinationName = name;//Maintain a reference to the Destination Name for exception handling.

                Map<Payload.Key, Object> metaData = new HashMap<>();
                metaData.put(Payload.Key.DESTINATION_NAME, destinationName);
                // The handler gets an unmodifiable view of the metadata, which holds the
                // destination name.
                final UmbMessageHandler<T> handler = getMessageHandlerFactory().create(Collections.unmodifiableMap(metaData));

                // The payload type is found before the ack mode because the commit-mode property
                // holds a separate mode per payload type.
                PayloadType payloadType = derivePayloadType(handler);
                
                this.subscriptionAckMode = deriveSessionCommitMode(payloadType);
                
                // A connection has a single exception listener, so on a shared connection the
                // handler of the subscription that set it last receives the errors.
                connection.setExceptionListener(new ExceptionListener() {

                    @Override
                    public void onException(JMSException jmse) {
                        handler.onConnectionError(jmse);                        
                    }
                    
                });

                // Sessions are never transacted; delivery is governed only by the acknowledgement
                // mode just derived.
                Session localSession = connection.createSession(SUBSCRIPTION_IS_TRANSACTED, subscriptionAckMode);                
               
                Destination destination = null;
                if (isJndi) {
                	// A failed or unconfigured lookup is only logged; the destination stays null
                	// and is created from the session by name below.
                	try {
                		destination = this.lookup(namingContext, name, "JMS Destination");
                	}catch (Exception ex) {
                		logger.warn("unable to find {} in jndi, using it directly",destinationName);
                	}
                }
                
                if (destination == null) {
                	if (isTopic) {
                        destination = localSession.createTopic(destinationName);
                    } else if(IS_COB){
                        // In the COB environment a queue named "orders" is consumed as
                        // "orders_COB"; topic names are not changed.
                        destination = localSession.createQueue(destinationName + UNDER_SCORE + ENV_COB);
                    } else {
                        destination = localSession.createQueue(destinationName);
                    }
                }

                MessageConsumer msgConsumer = createMessageConsumer(name, localSession, destination);
                
                String workId = clientKey+":"+name;
                SubscriptionStatistics stats = new SubscriptionStatistics(destinationName);
                // The listener-style subscriber is used only when the configuration says
                // thread-safe and the JVM flag turns synchronous mode off; every other combination
                // starts a dedicated worker thread.
                if(this.isThreadSafe && !IS_SYNCHRONOUS) {
                	createAsynchronousSubscriber(metaData, handler, payloadType, localSession, destination, msgConsumer, workId, stats, xpathConfig);
                } else {
                	createSynchronousSubscriber(tg, metaData, handler, payloadType, localSession, destination, msgConsumer, workId, stats, xpathConfig);
                }
                // Statistics are registered only after the subscriber is running, so a failure
                // above leaves none behind.
                statistics.addSubscriptionStatistics(stats);               

            }
        } catch (JMSException e) {
            final String msg = "ClientKey:"+clientKey+" Failed to create a JMS Component for Destination= "
                    + destinationName;
            logger.warn(msg, e);
            // On failure shutdown releases the cached connection reference taken above before the
            // wrapped exception propagates.
            shutdown();
            throw new ClientCreationException(msg, e);
        } catch (UmbSubscriptionException e) {
            final String msg =
                    "ClientKey:"+clientKey+" Failed to create a UMB Message Handler for Destination Name= " + destinationName;
            logger.warn(msg, e);
            shutdown();
            throw new ClientCreationException(msg, e);
        } catch (RuntimeException e) {
            // Any other failure, such as a missing commit mode or a payload type that does not
            // fit, also releases the connection before it is rethrown.
            shutdown();
            throw e;
        } finally {
            // Runs on success and on failure; the naming context is needed only during initialise,
            // while the connection and destination outlive it.
            cleanupNaming(namingContext);
        }
    }

    /**
     * Queues and non-durable subscriptions get a plain consumer; with durability on, a topic gets
     * a durable subscriber whose name comes from the destination and, under the SOLACE naming
     * factory, the client key.
     */
    private MessageConsumer createMessageConsumer(String name, Session localSession, Destination destination) throws JMSException {
    	MessageConsumer consumer;
        if (destination instanceof Queue || !IS_DURABLE) {
            if (subscriberPayloadFilterConfiguration != null && subscriberPayloadFilterConfiguration.getConfiguration() != null) {
                // The selector built from the filter is passed to the broker, which delivers only
                // matching messages.
                consumer = localSession.createConsumer(destination, createSelector(subscriberPayloadFilterConfiguration.getConfiguration()));
            }
            else {
                consumer = localSession.createConsumer(destination);
            }

            if (!IS_DURABLE) {
                logger.info("ClientKey:{} doInitialise(): Created a non-durable Consumer for Destination= {}", clientKey, destination);
            }
            else {
                logger.info("ClientKey:{} doInitialise(): Created a queue Consumer for Destination= {}", clientKey, destination);

            }

        } else if (destination instanceof Topic) {
            final Topic topic = (Topic)destination;
            // Every non-word character becomes an underscore, so "orders.events" gives
            // "orders_events_DURABLE".
            String durableId = name.replaceAll("\\W", "_")+"_DURABLE";
            
            if(this.configuration != null && this.configuration.get(JAVA_NAMING_FACTORY_INITIAL) != null 
            		&& this.configuration.get(JAVA_NAMING_FACTORY_INITIAL).contains(SOLACE)) {
            	// Client key "app-sub-7" with no configured durable id gives index "7" and, for
            	// name "orders.events", the id "app_7orders_events"; in COB a trailing C gives
            	// "app_7orders_eventsC".
            	String[] clientKeys = clientKey.split("-");
            	String durableIndex = this.configuration.get(PROPERTY_RIO_SOLACE_DURABLE_ID);
            	// Without a configured durable id, fall back to the last segment of the client key.
            	if(durableIndex == null || durableIndex.isEmpty()) {
            		durableIndex = clientKeys[clientKeys.length-1];
            	}
            	durableId = (clientKeys[0] +"_"+durableIndex+name).replaceAll("\\W", "_");
            	if(IS_COB){
                    durableId = (clientKeys[0] +"_"+durableIndex+name+'C').replaceAll("\\W", "_");
                }
            }
            
            logger.info("ClientKey:{} doInitialise(): Topic     = {}", clientKey, topic);
            logger.info("ClientKey:{} doInitialise(): Durable Id= {}", clientKey, durableId);
           
            // Unlike the queue branch, an empty filter map here gives a durable subscriber without
            // a selector.
            if (subscriberPayloadFilterConfiguration != null && subscriberPayloadFilterConfiguration.getConfiguration() != null && !subscriberPayloadFilterConfiguration.getConfiguration().isEmpty()) {
                String selector = createSelector(subscriberPayloadFilterConfiguration.getConfiguration());
                // noLocal is false, so messages published on this same connection are still
                // delivered.
                consumer = localSession.createDurableSubscriber(topic, durableId, selector, false);
            }
            else {
                consumer = localSession.createDurableSubscriber(topic, durableId);
            }
            
            logger.info("ClientKey:{} doInitialise(): Created Durable Topic Subscriber= {}", clientKey, consumer);
        } else {
            // Reached only for a topic that fails the Topic check while durability is on.
            throw new ConfigurationException("Destination Name '" + name
                    + "' resolved to an unsupported Destination Type= " + destination);
        }
        return consumer;
    }

    /**
     * Builds a worker for the destination, starts it as a thread in the given group and registers
     * it for shutdown.
     */
    private void createSynchronousSubscriber(ThreadGroup tg,
    										Map<Payload.Key, Object> metaData,
                                            UmbMessageHandler<T> handler,
                                            PayloadType payloadType,
                                            Session localSession,
                                            Destination destination,
                                            MessageConsumer msgConsumer,
                                            String workId,
                                            SubscriptionStatistics stats,
                                            XPathConfiguration xpathConfig
                                            ) {
		
    	JmsUmbSynchronousSubscriptionWork<T> subscriptionWork = null;
    	if(payloadType == PayloadType.NORMAL){
    		subscriptionWork = new JmsUmbSynchronousSubscriptionWork<>(workId, destination, localSession, handler, msgConsumer, messageConverter, stats, startLatch, stopLatch, payloadType);
    	}else{
    		// Non-NORMAL payload types wrap the base converter through the factory, which also
    		// gets the metadata, statistics and XPath configuration.
    		JmsPayloadConverterFactory jmsPayloadConverterFactory = new JmsPayloadConverterFactory<>();
    		JmsMessageConverter jmsMessageConverter = jmsPayloadConverterFactory.create(payloadType, messageConverter, metaData, stats, xpathConfig);
    		subscriptionWork = new JmsUmbSynchronousSubscriptionWork<>(workId, destination, localSession, handler, msgConsumer, jmsMessageConverter, stats, startLatch, stopLatch,payloadType);
    	}
    	
    	if(subscriptionWork != null) {
    		// initialise runs on the calling thread before the worker thread starts, so setup
    		// errors surface inside initialise, which then shuts down.
    		subscriptionWork.initialise();
    		Thread worker = new Thread(tg, subscriptionWork, workId);
    		worker.start();
    		shutdownTasks.add(subscriptionWork);
    	}
	}

    /**
     * Builds a listener-style work object and registers it for shutdown without starting a thread
     * here.
     */
    private void createAsynchronousSubscriber(Map<Payload.Key, Object> metaData, 
    										UmbMessageHandler<T> handler,
                                            PayloadType payloadType,
                                            Session localSession, 
                                            Destination destination,
                                            MessageConsumer msgConsumer,
                                            String workId,
                                            SubscriptionStatistics stats,
                                            XPathConfiguration xpathConfig) {

    	JmsUmbAsynchronousSubscriptionWork<T> umbListener = null;

    	if(payloadType == PayloadType.NORMAL){
    		umbListener = new JmsUmbAsynchronousSubscriptionWork<>(workId, destination, localSession, handler, msgConsumer, messageConverter, stats, startLatch, stopLatch,payloadType);
    	}else{
            JmsPayloadConverterFactory jmsPayloadConverterFactory = new JmsPayloadConverterFactory<>();
            JmsMessageConverter jmsMessageConverter = jmsPayloadConverterFactory.create(payloadType, messageConverter, metaData, stats, xpathConfig);
    		umbListener = new JmsUmbAsynchronousSubscriptionWork<T>(workId, destination, localSession, handler, msgConsumer, jmsMessageConverter, stats, startLatch, stopLatch,payloadType);
    	}

    	if (umbListener != null) {
    		umbListener.initialise();
            shutdownTasks.add(umbListener);
    	}
    }

    public synchronized void start() throws UmbSubscriptionException {
        try {
        	// Starting the connection begins delivery; on a shared connection this starts delivery
        	// for every subscription using it.
        	connection.start();
        	// Releases the extra count that initialise added beyond the one per destination.
        	startLatch.countDown();
        	this.statistics.setStartTimeMs(System.currentTimeMillis());
            logger.info("Started the JMS Connection for {}", clientKey);
        } catch (JMSException e) {
            throw new UmbSubscriptionException(
                    "Failed to start the JMS Connection.", e);
        }
    }

    /**
     * Also called from initialise on failure, where some tasks may not exist yet.
     */
    public synchronized void shutdown() throws UmbSubscriptionException {
    	final ExecutorService shutdownPoolExecutor = Executors.newCachedThreadPool();
        for (UmbLifecycle entry : shutdownTasks) {
            // Each task stops on its own pool thread, so one slow listener does not hold back the
            // others.
            shutdownPoolExecutor.execute(new ListenerShutdown(entry));
        }
        
        try {        	
        	// On timeout the wait simply returns and shutdown continues; an interrupt is logged
        	// and likewise does not stop the release below.
        	stopLatch.await(shutdownWaitIntervalMs, TimeUnit.MILLISECONDS);        	
        }catch (InterruptedException e){
        	logger.warn("ClientKey:{} Interrupted awaiting all Listener shutdown.", clientKey, e);
        }
        
        if (connection != null) {
        	// Decrements the shared connection's reference count; the connection is closed only
        	// when the last user releases it.
        	releaseConnection(clientKey, configuration);
        	connection = null;
        }

        this.statistics.setStopTimeMs(System.currentTimeMillis());
        
        // Checked after the connection is released, so a listener's shutdown failure is reported
        // only once the connection reference has been returned; the first failing listener's
        // exception is thrown.
        for (UmbLifecycle entry : shutdownTasks) {
            if (entry instanceof JmsUmbAsynchronousSubscriptionWork) {
            	@SuppressWarnings("unchecked")
				final JmsUmbAsynchronousSubscriptionWork<T> listener =
            		(JmsUmbAsynchronousSubscriptionWork<T>)entry;
    			if (listener.getShutdownException() != null) {
    				throw new UmbSubscriptionException(
                            "Failed to shutdown consumer listener.", listener.getShutdownException());
    			}
            }
        }
    }

    @Override
    public final ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    @Override
    public final String getUsername() {
        return username;
    }

    @Override
    public final String getPassword() {
        return password;
    }

    @Override
    public final boolean isTransacted() {
        return SUBSCRIPTION_IS_TRANSACTED;
    }

    @Override
    public final int getAcknowledgementMode() {
        return subscriptionAckMode;
    }

    /**
     * @return A wrapped {@link Connection} that restricts the methods which could
     *  affect the shared connection.
     */
    @Override
    public final Connection getConnection() {
        // Each call builds a new proxy around the current connection field.
        MethodRestrictingInvocationHandler invocationHandler =
            new MethodRestrictingInvocationHandler(
                connection, false, "close");
        invocationHandler.addMethods(
            "start", "stop", "setClientID", "setExceptionListener");
        Class<?>[] interfaces = {Connection.class};

        return (Connection)Proxy.newProxyInstance(
            getClass().getClassLoader(), interfaces, invocationHandler);
    }

    private UmbMessageHandlerFactory<T> getMessageHandlerFactory() {
        return handlerFactory;
    }

    /**
     * Looks for the handler class's public onPayload methods, inherited ones included.
     * Later checks overwrite earlier ones, so Payload (AUTO) takes precedence over
     * IndividualPayload, which takes precedence over BatchPayload. When none match, the first
     * method named onPayload that is not a bridge method is taken and the type stays NORMAL.
     */
    private PayloadType derivePayloadType(UmbMessageHandler<T> msgHandler) {
        // Class.getMethod matches only public methods with exactly that parameter class, so
        // onPayload(Object) or a subclass parameter does not count as a batch, individual or auto
        // handler.
        PayloadType payloadType = PayloadType.NORMAL;
        Class<?> handlerClass = msgHandler.getClass();
        Method onPayloadMethod = null;
        String onPayload = "onPayload";
        
        try {
        	onPayloadMethod = handlerClass.getMethod(onPayload, BatchPayload.class);
        	payloadType = PayloadType.BATCH;
        } catch (NoSuchMethodException e) {
        	//continue
        }
        
        try {
        	onPayloadMethod = handlerClass.getMethod(onPayload, IndividualPayload.class);
        	payloadType = PayloadType.INDIVIDUAL;
        } catch (NoSuchMethodException e) {
        	//continue
        }

        try {
        	onPayloadMethod = handlerClass.getMethod(onPayload, Payload.class);
        	payloadType = PayloadType.AUTO;
        } catch (NoSuchMethodException e) {
        	//continue
        }
        
        // For a NORMAL handler the method is found only to learn its parameter type for the
        // content-type check below.
        if (payloadType == PayloadType.NORMAL) {
        	for(Method meth : handlerClass.getMethods()) {
        		// The compiler's bridge onPayload(Object) is skipped, so the handler's own method is
        		// the one checked.
        		if(meth.getName().equals(onPayload) && !meth.isBridge()) {
        			onPayloadMethod = meth;
        			break;
        		}
        	}
        }
        
        // Fails initialise when the handler cannot accept what the converter produces.
        validatePayloadContentType(payloadType, onPayloadMethod);
        logger.debug("ClientKey:{} derivePayloadType(): Subscriber has payload type {}.", clientKey, payloadType);
                
        return payloadType;
    }

    /**
     * Compares by class name the return type of the converter's convert(Message) with the
     * handler's parameter: the raw parameter type for NORMAL, or any generic type argument
     * otherwise; e.g. convert returning String matches onPayload(String) or
     * onPayload(BatchPayload<String>).
     */
    private void validatePayloadContentType(PayloadType payloadType, Method onPayloadMethod) throws ClientCreationException {
        boolean isSameType = false;
        Class<?> messageConverterClass = messageConverter.getClass();
        try {
            // getDeclaredMethod searches only the converter's own class, so a convert method
            // inherited from a superclass raises the ClientCreationException below.
            Method convertMethod = messageConverterClass.getDeclaredMethod("convert", Message.class);
            Class<?> convertReturnTypeClass = convertMethod.getReturnType();
            String convertReturnType = convertReturnTypeClass.getName();

            if (payloadType == PayloadType.NORMAL) {
                Class<?> payloadClass = onPayloadMethod.getParameterTypes()[0];  //1st Parameter does not need loop
                if (convertReturnType.equals(payloadClass.getName())) {
                    isSameType = true;
                }
            }else {
                // A raw, non-parameterised payload parameter yields no type arguments, so the
                // check fails and creation is rejected.
                Type genericParameterType = onPayloadMethod.getGenericParameterTypes()[0];  //1st Parameter does not need loop
                if (genericParameterType instanceof ParameterizedType) {
                    ParameterizedType aType = (ParameterizedType) genericParameterType;
                    Type[] parameterArgTypes = aType.getActualTypeArguments();
                    for (Type parameterArgType : parameterArgTypes) {
                        Class<?> parameterArgClass = (Class) parameterArgType;
                        if (convertReturnType.equals(parameterArgClass.getName())) {
                            isSameType = true;
                            break;
                        }
                    }
                }
            }

            if (!isSameType ) {
                throw new ClientCreationException("Payload content type declared by user is not supported. Required content type is " + convertReturnType);
            }
        } catch (NoSuchMethodException e) {
            throw new ClientCreationException("MessageConverter does not contain convert() method.", e);
        }
    }

    /**
     * The commit-mode property must have exactly three numeric fields ordered normal/auto, batch,
     * individual; "1|2|4" gives 2 for BATCH and 1 for NORMAL or AUTO, "1|2" is rejected for field
     * count, and a missing property is always an error.
     */
    private int deriveSessionCommitMode(PayloadType payloadType) throws ConfigurationException {
        int ackMode = 0;
        String ackModeProperty = configuration.get(SUBSCRIPTION_ACK_MODE_PROPERTY);
        if(ackModeProperty != null) {
            String[] configAckModes = ackModeProperty.split(Pattern.quote(SUBSCRIPTION_ACK_MODE_PROPERTY_DELIMITER));
            //expect exactly 3 fields: normal/auto, batch and individual payload types
            if(configAckModes.length == 3) {
                try {
                    switch (payloadType) {
                        case NORMAL:
                        case AUTO:
                            ackMode = Integer.parseInt(configAckModes[0]);
                            break;
                        case BATCH:
                            ackMode = Integer.parseInt(configAckModes[1]);
                            break;
                        case INDIVIDUAL:
                            ackMode = Integer.parseInt(configAckModes[2]);
                            break;
                        default:
                            break;
                    }
                }catch (NumberFormatException e){
                    throw new ConfigurationException("Incorrect payload commit configuration format, number is expected for each field. Configuration data is " + ackModeProperty,e);
                }
            }else{
                throw  new ConfigurationException("Incorrect payload commit configuration format, incorrect number of fields. Configuration data is " + ackModeProperty);
            }
        }else {
            throw new ConfigurationException("Missing payload commit configuration format.");
        }

        return ackMode;
    }

    private Context initialiseNaming() {
        try {
            // A copy of the merged configuration, so SSL edits below change only the environment
            // passed to the naming context.
            final Hashtable<String, String> environment =
                    new Hashtable<>(configuration);
            if (this.configuration != null && this.configuration.get(JAVA_NAMING_FACTORY_INITIAL) != null 
            		&& this.configuration.get(JAVA_NAMING_FACTORY_INITIAL).contains(SOLACE)) {
            	// With the SOLACE naming factory SSL defaults to on; the system property still
            	// overrides, and the result replaces the shared IS_SSL.
            	Boolean isSSL = DEFAULT_SOLACE_IS_SSL;
        		String rawIsSSL = System.getProperty(PROPERTY_SSL_ENABLE);
        		if(rawIsSSL != null && !rawIsSSL.isEmpty()) {
        			isSSL = Boolean.valueOf(rawIsSSL);
        		}
        		IS_SSL= isSSL;
        	}

            if(IS_SSL) {
                // Under SSL the provider URL and factory name are taken from their SSL keys when
                // those keys exist; otherwise the plain values stay.
                environment.put(TIBCO_EMS_SECURITY_PROTOCOL, SSL);
                if (environment.containsKey(SSL_URL)) {
                    environment.put(JAVA_NAMING_PROVIDER_URL, environment.get(SSL_URL));
                }
                if (environment.containsKey(SSL_CONTEXT_FACTORY)) {
                    environment.put(JMS_CONTEXT_FACTORY, environment.get(SSL_CONTEXT_FACTORY));
                }
                if (this.configuration != null && this.configuration.get(JAVA_NAMING_FACTORY_INITIAL) != null
                		&& this.configuration.get(JAVA_NAMING_FACTORY_INITIAL).contains(SOLACE)) {
                	// Certificate validation is forced on for the SOLACE factory whenever SSL is
                	// used.
                	environment.put(SOLACE_JMS_SSL_VALIDATE_CERTIFICATE, "true");
                }
            } else {
            	if (environment.containsKey(TIBCO_EMS_SECURITY_PROTOCOL)){
            		// Without SSL any configured security-protocol entry is removed so the naming
            		// context is not told to use SSL.
            		environment.remove(TIBCO_EMS_SECURITY_PROTOCOL);
            	}
            }

            final Context namingContext =
                new InitialContext(new Hashtable<Object, Object>(environment));

            logger.debug(
                "ClientKey:{} initialiseNaming(): Created Naming Context= {}", clientKey, namingContext);
            return namingContext;
        } catch (NamingException e) {
            throw new ConfigurationException(
                "Could not connect to the JNDI Context. ", e);
        }
    }

    /**
     * Close failures are only logged because the context is no longer needed once initialise ends.
     */
    private void cleanupNaming(Context namingContext) {
        try {
            if (namingContext != null) {
                namingContext.close();
            }
        } catch (NamingException e) {
            logger.warn(
                "ClientKey:{} Non-fatal error closing the Naming Context. ", clientKey, e);
        }
    }

    /**
     * Must run after initialiseNaming, because it reads IS_SSL as that method left it and resolves
     * the factory through its context.
     */
    private void initialiseJms(Context namingContext) {
    	String jndiName = configuration.get(JMS_CONTEXT_FACTORY);
        // Under SSL the factory name comes from the SSL key, when that key is set.
        if (IS_SSL && configuration.get(SSL_CONTEXT_FACTORY) != null) {
        	jndiName = configuration.get(SSL_CONTEXT_FACTORY);
        }
        this.connectionFactory = UmbConnectionFactory.createJNDIConnectionFactory(
                namingContext, jndiName, this.configuration, "JMS Connection Factory");
        connection = getConnection(clientKey, configuration, connectionFactory);
    }

    /**
     * A null or empty name and a failed lookup both throw ConfigurationException; the unchecked
     * cast means a wrong object type would surface only where the result is used.
     */
    private <N> N lookup(final Context namingContext, final String jndiName, final String label) {
        if (jndiName != null && !jndiName.isEmpty()) {
            try {
                logger.debug("lookup(): {} JNDI Name= '{}'", label, jndiName);
                N found = (N)namingContext.lookup(jndiName);
                logger.debug("lookup(): Named Object= {}", found);
                return found;
            } catch (NamingException e) {
                throw new ConfigurationException(
                        "Failed to lookup the " + label, e);
            }
        }
        throw new ConfigurationException(
                "The " + label + " JNDI Name is not configured.");
    }

    private static Integer override(Map<String, String> config,
    										Integer defaultValue, String propertyName) {
    	Integer value = defaultValue;
    	String rawValue = config.get(propertyName);
    	if( (rawValue != null) && !rawValue.isEmpty()) {
    		try {
    			value = Integer.parseInt(rawValue);
                logger.debug("<init>(): Parsed the over-riding '{}' property= '{}'",
                			propertyName, rawValue);
    		} catch (NumberFormatException e) {
    			String msg = "The '" + propertyName + "' property over-riding value, '" +
    							rawValue + "', is invalid.";
    			throw new ConfigurationException(msg, e);
    		}
    	}
    	return value;
    }

    /**
     * Returns the default when the property is absent or empty; "30000" gives 30000, and a
     * non-numeric value such as "30s" throws ConfigurationException naming the property.
     */
    private static Long override(Map<String, String> config,
    										Long defaultValue, String propertyName) {
    	Long value = defaultValue;
    	String rawValue = config.get(propertyName);
    	if( (rawValue != null) && !rawValue.isEmpty()) {
    		try {
    			value = Long.parseLong(rawValue);
                logger.debug("<init>(): Parsed the over-riding '{}' property= '{}'",
                			propertyName, rawValue);
    		} catch (NumberFormatException e) {
    			String msg = "The '" + propertyName + "' property over-riding value, '" +
    							rawValue + "', is invalid.";
    			throw new ConfigurationException(msg, e);
    		}
    	}
    	return value;
    }

    /**
     * Connections are shared only when client key, username and provider URL all match; client key
     * "k", user "u" and URL "p" give "k@u@p", and a missing value appears as "null".
     */
    private static String generateKey(String clientKey, Map<String, String> config) {
    	String brokerUrl = config.get(JAVA_NAMING_PROVIDER_URL);
    	String username = config.get(PROPERTY_CONNECTION_USERNAME);

    	String delimiter = "@";
    	return clientKey + delimiter + username + delimiter + brokerUrl;
    }

    /**
     * Creates a connection on the first request for a key and stores it with count 1; later
     * requests with the same key return the stored connection and add one to its count.
     */
    protected static synchronized Connection getConnection(String clientKey,
                                                           Map<String, String> config,
                                                           ConnectionFactory connectionFactory) {
        final String cacheKey = generateKey(clientKey, config);
        String username = config.get(PROPERTY_CONNECTION_USERNAME);
        String password = config.get(PROPERTY_CONNECTION_PASSWORD);

        Entry entry = cachedConnections.get(cacheKey);
        Connection connection = null;
        if (entry == null) {
            try {
            	// No credentials at all means an anonymous connection; exactly one of the two
            	// being null is rejected.
            	if ((username == null) && (password == null) ) {
                    logger.info("ClientKey:{} creating subscription connection to the JMS Broker with no password",
                            clientKey);
                    connection = connectionFactory.createConnection();
                } else if ((username == null) || (password == null)){
                    logger.info("ClientKey:{} creating subscription connection to the JMS Broker error with Configuration::{}",
                            clientKey, "userName::"+username);
                    final String msg =
                    	"The Username/Password are invalid= '" + username + "'";
                    throw new ConfigurationException(msg);
                } else {
                    logger.info("ClientKey:{} creating subscription connection to the JMS Broker with {}",
                            clientKey, "userName::"+username);
                    connection = connectionFactory.createConnection(username, password);
                }

                // The client id includes the client key and username, plus a COB marker in that
                // environment, so the broker can tell subscribers apart; durable subscriptions are
                // tied to this id.
                String jmsClientId = "UMB_Subscriber[" + clientKey + ":user(" + username + ")]";
                if(IS_COB){
                    jmsClientId = "UMB_Subscriber[" + clientKey + ":user(" + username + ") :"+ENV_COB+"]";
                }
                connection.setClientID(jmsClientId);
                logger.debug("ClientKey:{} getConnection(): Set the JMS Connection Client Id to '{}'", clientKey,jmsClientId);
                logger.info(
                    "ClientKey:{} Successfully connected to the JMS Broker.", clientKey);
                logger.debug("ClientKey:{} getConnection(): Connection= {}", clientKey, connection);
            } catch (JMSException e) {
                logger.error(
                	"ClientKey:{} creating subscription connection to the JMS Broker ", clientKey);
                // A connection created before setClientID failed is closed so it is not left open
                // outside the cache.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (JMSException ex) {
                    	logger.error("ClientKey:{} Unable to close failed connection. ", clientKey);
                    }
                }

                throw new ClientCreationException("Failed connecting to the JMS Broker. ", e);
            }

            // Cached only after a successful connect and client-id setup, so failures leave no
            // entry behind.
            entry = new Entry();
            entry.connection = connection;

            cachedConnections.put(cacheKey, entry);

        } else {
            connection = entry.connection;
            // Each reuse adds one count, which releaseConnection must later remove.
            entry.instanceCount.incrementAndGet();
            logger.debug("ClientKey:{} getConnection(): Got cached Connection= {}", clientKey, connection);
        }

        return connection;
    }

    /**
     * Must pair one-to-one with getConnection for the same key; two users give count 2, the first
     * release leaves 1 and keeps the connection, the second reaches 0, removes the entry and
     * closes it.
     */
    private static synchronized void releaseConnection(String clientKey, Map<String, String> config) {
        final String cacheKey = generateKey(clientKey, config);
        Entry entry = cachedConnections.get(cacheKey);
        if (entry != null) {
            if (entry.instanceCount.decrementAndGet() == 0) {
                cachedConnections.remove(cacheKey);
                try {
                	entry.connection.close();
                    logger.debug(
                        "releaseConnection(): Closed the cached Connection for '{}'", cacheKey);
                } catch (JMSException e) {
                	logger.error(
                        "Failed closing the cached Connection for '{}'", cacheKey, e);
                }
            } else {
                logger.debug(
                    "releaseConnection(): Decremented the Instance Count for '{}'", cacheKey);
            }
        } else {
            logger.warn(
                "The Connection Cache is in an inconsistent state. Missing entry= {}", cacheKey);
        }
    }

    /**
     * Builds a JMS selector joining all entries with AND, order following the map's iteration;
     * {region: "EU|US", type: "A"} gives "region IN ( 'EU','US' )  AND type = 'A' ", and an empty
     * map gives an empty string.
     */
    private static String createSelector(Map<String, String> payloadFilterConfiguration) {
        String[] tokens;
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> configurationIterator = payloadFilterConfiguration.entrySet().iterator();
        if (configurationIterator.hasNext()) {
            Map.Entry<String, String> entry = configurationIterator.next();
            // A value holding the delimiter becomes an IN list; split drops trailing empty tokens,
            // so "EU|" becomes IN ( 'EU' ).
            if (entry.getValue().indexOf(SUBSCRIPTION_FILTER_CONFIG_DELIMITER) > -1) {
                tokens = entry.getValue().split(Pattern.quote(SUBSCRIPTION_FILTER_CONFIG_DELIMITER));
                sb.append(entry.getKey()).append(" IN ( '").append(escapeLiteral(tokens[0]));
                for (int i = 1; i < tokens.length; i++) {
                    sb.append("','").append(escapeLiteral(tokens[i]));
                }
                sb.append("' ) ");
            } else {
                sb.append(entry.getKey()).append(" = '").append(escapeLiteral(entry.getValue())).append("' ");
            }
        }

        // Every entry after the first is prefixed with AND, so the first entry needs its own block
        // above.
        while (configurationIterator.hasNext()) {
            Map.Entry<String, String> entry = configurationIterator.next();
            if (entry.getValue().indexOf(SUBSCRIPTION_FILTER_CONFIG_DELIMITER) > -1) {
                tokens = entry.getValue().split(Pattern.quote(SUBSCRIPTION_FILTER_CONFIG_DELIMITER));
                sb.append(" AND ").append(entry.getKey()).append(" IN ( '").append(escapeLiteral(tokens[0]));
                for (int i = 1; i < tokens.length; i++) {
                    sb.append("','").append(escapeLiteral(tokens[i]));
                }
                sb.append("' ) ");
            } else {
                sb.append(" AND ").append(entry.getKey()).append(" = '").append(escapeLiteral(entry.getValue())).append("' ");
            }
        }

        logger.info("createSelector(): Generated Selector is '{}'", sb.toString());
        return sb.toString();
    }

    // Doubles single quotes so a value stays inside its selector string literal.
    private static String escapeLiteral(String value) {
        // "O'Neil" becomes "O''Neil", which the selector reads back as the original value.
        return value.replace("'", "''");
    }

    /**
     * Wraps one lifecycle object so shutdown can stop it on a pool thread.
     */
    private class ListenerShutdown implements Runnable{

        private final UmbLifecycle listener;

        public ListenerShutdown(UmbLifecycle listener){
            this.listener = listener;
        }

        @Override
        public void run() {
            this.listener.shutdown();
        }
    }

    /**
     * One pooled connection and the number of subscriptions holding it; the count starts at 1 for
     * the subscription that created the connection.
     */
    private static final class Entry {
    	private Connection connection;
    	private final AtomicInteger instanceCount = new AtomicInteger(1);
    }

}
