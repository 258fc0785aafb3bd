/*
 * Reads the subscriber's XML transport configuration into per-publisher subscription entries.
 * During initialisation it looks up each publisher's configuration in the registry and builds one
 * JMS publisher subscription per entry, handing itself over as the message converter that concrete
 * subclasses implement. The subscription set is created only in doInitialise, and start,
 * getSubscriptions and doShutdown all iterate over that same set. Start and shutdown record times
 * in a shared statistics object, which getStatistics marshals to XML. An optional XPath
 * map-extractor configuration is loaded once, from the classpath or else the registry, and given
 * to every subscription.
 */
package com.renvetro.rio.umb.subscribe.internal.jms;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.ClientConfiguration;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.internal.util.jaxb.UnmarshallerPool;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.exception.UmbSubscriptionException;
import com.renvetro.rio.umb.subscribe.internal.AbstractUmbSubscriber;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbPublisherSubscription;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbPublisherSubscriptionStatistics;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.SubscriptionConfiguration;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.ViewableJmsUmbSubscription;
import com.renvetro.rio.umb.util.reflect.proxy.PassThroughInvocationHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Base class for all the JMS-based UMB Subscribers.
 * 
 * <p>
 * This class parses the transport configuration to create the required number
 * of JMS Subscriptions to single UMB Publishers, querying the <i>Registry</i>
 * for each Publisher's configuration.
 * </p>
 * <p>
 * Read-only proxy views of the Subscriptions are available through
 * {@link #getSubscriptions()}.
 * </p>
 * 
 */
public abstract class AbstractJmsUmbSubscriber< T > extends
        AbstractUmbSubscriber< T > implements JmsMessageConverter< T >
{
    private final Logger logger = LoggerFactory.getLogger( this.getClass() );
    /**
     * When any subscription entry sets this key to "true", ignoring case, doInitialise loads an
     * XPath map-extractor configuration.
     */
    private static final String PROPERTY_SUBSCRIBER_MAP_EXTRACTOR = "rio.umb.transport.subscriber.map.extractor";
    private final TransportConfiguration transportConfiguration;
    private final ClientConfiguration subscriberClientConfiguration;
    /**
     * Assigned only in doInitialise and holds the real subscriptions; code outside gets only proxy
     * views of them.
     */
    private Set< JmsUmbPublisherSubscription< T > > subscriptions;
    private final JmsUmbSubscriberStatistics clientStatistics;
    /**
     * The single %s is replaced by the subscriber's client key, so key "abc" gives the resource
     * name "abc.subscriber.map.extracter.cached.configuration".
     */
    private static final String CACHED_SUB_MAP_EXTRACT_FILE_NAME_TEMPLATE = "%s.subscriber.map.extracter.cached.configuration";

    /**
     * @param registryService
     * @param environment
     * @param configuration
     * @param factory
     */
    protected AbstractJmsUmbSubscriber( RegistryService registryService,
            Environment environment, Configuration configuration,
            UmbMessageHandlerFactory< T > factory )
    {
        super( registryService, environment, configuration, factory );

        // The raw text is XML whose root element is "subscriptions", matching the
        // TransportConfiguration class below.
        final String rawConfig = configuration.getConnectivityInfo()
                .getTransportConfiguration();

        try
        {
            this.transportConfiguration = JAXB.unmarshal( new StringReader(
                    rawConfig ), TransportConfiguration.class );
        }
        catch ( final DataBindingException e )
        {
            // Unparseable XML makes the constructor fail with the raw text in the message, so no
            // subscriber exists without transport settings.
            throw new ConfigurationException(
                    "The Transport Configuration is invalid= " + rawConfig, e );
        }
        this.subscriberClientConfiguration = configuration.getClientInfo()
                .getClientConfiguration();
        // Keyed by this subscriber's own client key; per-publisher statistics are added later, one
        // for each subscription created in doInitialise.
        this.clientStatistics = new JmsUmbSubscriberStatistics( configuration
                .getRegistryInfo().getClientKey() );
    }

    @Override
    public synchronized void start() throws UmbSubscriptionException
    {
        // starting() is called before any subscription starts, and running() only after all of
        // them have started without error.
        this.starting();
        this.clientStatistics.setStartTimeMs( System.currentTimeMillis() );

        // Start all the real Subscriptions.
        for ( final JmsUmbPublisherSubscription< T > subscription : subscriptions )
        {
            try
            {
                // Subscriptions start in the iteration order of a HashSet, so no particular order
                // between publishers can be relied on.
                subscription.start();
                logger.debug( "start(): Starting Subscription= {}",
                        subscription );
            }
            catch ( final UmbSubscriptionException e )
            {
                logger.error(
                        "Failed starting the UMB Subscription {}",
                        subscription );
                // One failed start shuts down every subscription, including those already started,
                // before rethrowing, so the subscriber is not left partly running.
                doShutdown();
                throw e;
            }
        }

        this.running();
        logger.info(
                "Started the JMS UMB Subscriber '{}'",
                getConfiguration().getRegistryInfo().getClientKey() );
    }

    /**
     * Returns an <b>unmodifiable</b> set of read-only views of this
     * Subscriber's UMB Subscriptions.
     * 
     * @return Proxied views of all the configured UMB Subscriptions.
     * 
     * @see com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbPublisherSubscription
     */
    public final Set< ViewableJmsUmbSubscription > getSubscriptions()
    {
        // Every proxy implements only ViewableJmsUmbSubscription, so it cannot be cast back to
        // JmsUmbPublisherSubscription.
        final Class< ? >[] interfaces =
        { ViewableJmsUmbSubscription.class };
        PassThroughInvocationHandler ih = null;
        ViewableJmsUmbSubscription proxy = null;
        final Set< ViewableJmsUmbSubscription > viewable = new HashSet< ViewableJmsUmbSubscription >(
                subscriptions.size() );

        for ( final JmsUmbPublisherSubscription< T > subscription : subscriptions )
        {
            ih = new PassThroughInvocationHandler( subscription );
            // PassThroughInvocationHandler forwards each call on the view to the real subscription
            // it wraps; new proxies are made on every call to this method.
            proxy = ( ViewableJmsUmbSubscription ) Proxy.newProxyInstance(
                    this.getClass().getClassLoader(), interfaces, ih );
            viewable.add( proxy );
        }
        logger.debug( "getSubscriptions(): Created proxied views= {}", viewable );

        // The returned set rejects additions and removals, although the subscriptions behind it
        // stay live.
        return Collections.unmodifiableSet( viewable );
    }

    /**
     * 
     * @see com.renvetro.rio.umb.lifecycle.UmbLifecycle#initialise()
     */
    @Override
    protected synchronized UmbLifecycle.State doInitialise()
    {
        final String clientKey = getConfiguration().getRegistryInfo()
                .getClientKey();
        logger.debug( "doInitialise(): For UMB Subsciber Client= '{}'",
                clientKey );

        try
        {
            XPathConfiguration xpathConfig = null;
            boolean xpathQuery = false;

            // Stops at the first subscription that sets the flag. Subscriptions without a
            // configuration map are skipped.
            for ( final SubscriptionConfiguration subscription : this.transportConfiguration.configuration )
            {
                // The null check comes first, so entries without a configuration map are skipped;
                // a value of "TRUE" sets the flag, while "yes" does not.
                if (subscription.getConfiguration() != null && subscription.getConfiguration().containsKey(
                		PROPERTY_SUBSCRIBER_MAP_EXTRACTOR) &&
                		subscription.getConfiguration().get(PROPERTY_SUBSCRIBER_MAP_EXTRACTOR).equalsIgnoreCase("true")) {
                	xpathQuery = true;
                	break;
                }
            }
            
            if (xpathQuery) {
	        	try {
	        		// The classpath copy takes precedence, and the registry is asked only when the
	        		// helper returns null, which it also does when reading the resource fails.
	        		xpathConfig = getSubscriberMapExtracterFromClasspath(clientKey);
	        		
	        		if (xpathConfig == null) {
	        			xpathConfig = getRegistryService()
	        					.getSubscriberMapExtracter(getEnvironment(), clientKey);
	        		}
	        		else {
	        			logger.info("Extracted config based on on the classpath config info");
	        		}
	        	}
	        	catch (final RegistryServiceException e) {
	        		// A registry failure is logged and rethrown, ending initialisation before any
	        		// subscription is built.
	        		logger.warn("Exception while getting Subscriber Map Extracter config for {}", 
	        				clientKey, e);
	        		throw e;
	        	}
            }

            // Create one UMB Subscription from each one specified in the
            // transport configuration
            this.subscriptions = new HashSet< JmsUmbPublisherSubscription< T > >(
                    this.transportConfiguration.configuration.size() );
            for ( final SubscriptionConfiguration subscription : this.transportConfiguration.configuration )
            {
            	// Each entry's publisher client key is resolved to that publisher's own registry
            	// configuration.
            	Configuration publishCfg = null;
            	
            	try {
                    publishCfg = getRegistryService().getConfiguration(
                            getEnvironment(), subscription.getPublisherClientKey() );
            	}
            	catch (final RegistryServiceException ex) {
            		// In DEV or UAT a failed lookup only logs a warning and skips that entry, so
            		// the subscriber may run with fewer subscriptions than configured; in any
            		// other environment the exception propagates.
            		if (getEnvironment() == Environment.DEV
            				||
            			getEnvironment() == Environment.UAT) {
            			
            			logger.warn("Exception while getting config for {}", 
            					subscription.getPublisherClientKey(), ex);
            			continue;
            		}
            		// Fail
            		else {
            			throw ex;
            		}
            	}

                // Each publisher's statistics are keyed by the client key taken from the fetched
                // publisher configuration.
                final JmsUmbPublisherSubscriptionStatistics subStats = new JmsUmbPublisherSubscriptionStatistics(
                        publishCfg.getRegistryInfo().getClientKey() );

                // This subscriber is passed in as the object implementing convert, alongside the
                // shared control configuration, handler factory and map-extractor configuration.
                final JmsUmbPublisherSubscription< T > subscriber = new JmsUmbPublisherSubscription< T >(
                        clientKey, publishCfg, subscription,
                        this.transportConfiguration.controlConfiguration,
                        this.subscriberClientConfiguration,
                        getMessageHandlerFactory(), this, subStats, xpathConfig );

                // Initialisation comes before adding, so the set and the statistics hold only
                // subscriptions whose initialise returned normally.
                subscriber.initialise();
                this.subscriptions.add( subscriber );
                this.clientStatistics.addSubscriptionStatistics( subStats );
            }
        }
        catch ( final UmbSubscriptionException e )
        {
            // On a subscription error, the subscriptions added so far are shut down before the
            // exception is rethrown.
            doShutdown();
            throw e;
        }

        // Base-class initialisation runs only after every subscription entry has been handled.
        return super.doInitialise();
    }

    /**
     * 
     * @see com.renvetro.rio.umb.lifecycle.UmbLifecycle#shutdown()
     */
    @Override
    protected synchronized void doShutdown()
    {
        // Shutdown all the underlying Publisher Subscriptions
        for ( final JmsUmbPublisherSubscription< T > subscription : subscriptions )
        {
            // Each failure is logged and swallowed, so one failed subscription does not stop the
            // rest from being shut down.
            try
            {
                subscription.shutdown();
                logger.debug( "doShutdown(): Done= {}", subscription );
            }
            catch ( final Exception e )
            {
                logger.error(
                        "Failed shutting down the UMB Subscription {}",
                        subscription );
            }
        }

        // The stop time is recorded only after every subscription has been asked to shut down,
        // whether or not that succeeded.
        this.clientStatistics.setStopTimeMs( System.currentTimeMillis() );
        super.doShutdown();
    }

    /**
     * 
     * @see com.renvetro.rio.umb.client.AbstractUmbClient#getStatistics()
     */
    @Override
    protected String getStatistics()
    {
        // Stays null when marshalling fails, so callers get null rather than an exception.
        String statistics = null;

        try
        {
            final StringWriter w = new StringWriter();
            // JAXB uses the annotations on JmsUmbSubscriberStatistics, giving an XML document
            // rooted at "jms-umb-subscriber-statistics".
            JAXB.marshal( this.clientStatistics, w );
            statistics = w.toString();
            logger.debug(
                    "getStatistics(): Marshalled the UMB Subscriber Statistics for= '{}': \n{}",
                    getConfiguration().getRegistryInfo().getClientKey(),
                    statistics );
        }
        catch ( final Exception e )
        {
            logger.warn(
                    "Failed marshalling the Client Statistics for= '{}'",
                    this.clientStatistics.getClientKey() );
        }

        return statistics;
    }

    /**
     * The XML representation of Transport Configuration.
     */
    @XmlRootElement( name = "subscriptions" )
    private static class TransportConfiguration
    {
        /**
         * Each repeated "subscription" element becomes one entry, and the LinkedHashSet keeps
         * document order.
         */
        @XmlElement( name = "subscription", required = true )
        private LinkedHashSet< SubscriptionConfiguration > configuration;

        /**
         * The optional "control-configuration" map is passed unchanged to every subscription built
         * in doInitialise.
         */
        @XmlElementWrapper( name = "control-configuration", required = false )
        private LinkedHashMap< String, String > controlConfiguration;
    }
    
    /**
     * Returns null when the resource is missing, the JAXB context cannot be created or
     * unmarshalling fails, each case logged at info, so the caller can fall back to the registry.
     */
    private XPathConfiguration getSubscriberMapExtracterFromClasspath(String clientKey)
    {
    	XPathConfiguration cfg = null;
    	Unmarshaller unmarshaller;
    	UnmarshallerPool unmarshallerPoolToXPathConfiguration = null;
    	
    	final String fileName = String.format(CACHED_SUB_MAP_EXTRACT_FILE_NAME_TEMPLATE, clientKey);
		// The lookup goes through the system class loader, so the file must be visible to that
		// loader, not just to this class's loader.
		InputStream is = ClassLoader.getSystemResourceAsStream(fileName);

		if (is == null) {
			logger.info(String.format("Unable to find, config file %s from classpath", fileName));
			return cfg;
		}
		
		try {
			// A new JAXBContext and pool are built on every call, because nothing here caches
			// them.
			unmarshallerPoolToXPathConfiguration = new UnmarshallerPool(
	            	JAXBContext.newInstance( XPathConfiguration.class ) );
			unmarshaller = null;
		}
		catch (Exception ex) {
			logger.info(String.format(
					"Exception while extracting Map Extractor from classpath %s ", fileName));
			return cfg;
		}
		
        try {
            is = new BufferedInputStream(is);
		    // The unmarshaller is taken from the pool only after the stream is buffered, and the
		    // finally block gives it back.
		    unmarshaller = unmarshallerPoolToXPathConfiguration.checkOut();
		    cfg = (XPathConfiguration) unmarshaller
		            .unmarshal( new StreamSource(is));
        }
        catch (Exception e) {
			logger.info(String.format(
					"Exception while extracting Map Extractor from classpath %s ", fileName));
			return cfg;
        }
		finally {
            // Runs after the early return in the catch block too, so the stream is closed and the
            // unmarshaller returned in every path past this try.
            try {
                if ( is != null ) {
                    is.close();
                }
            }
            catch (final Exception e) {
                logger.warn( "Failed to close the local backup InputStream.", e );
            }
            unmarshallerPoolToXPathConfiguration.checkIn(unmarshaller);
		}
        
		return cfg;
    }
}
