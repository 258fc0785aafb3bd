package com.renvetro.rio.registry.internal.ws;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.exception.InvalidConfigurationException;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.internal.AbstractRegistryService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code RegistryService} implementation to communicate with a remote Registry Service.
 */
public class WebServiceClientRegistryService extends AbstractRegistryService {

    private static final Logger logger       = LoggerFactory.getLogger(WebServiceClientRegistryService.class);

    /**
     * Semicolon-separated base URLs, tried in the order given.
     */
    private static final String PROPERTY_REGISTRY_SERVICE_URL_LIST       = "rio.registry.service.url.list";
    /**
     * Connect and request timeout in milliseconds; absent or blank falls back to
     * DEFAULT_REQUEST_TIMEOUT.
     */
    private static final String PROPERTY_REGISTRY_SERVICE_REQUEST_TIMEOUT = "rio.registry.service.request.timeout";

    private static final String REGISTRY_SERVICE_URI = "/ws/registry?wsdl";
    /**
     * Must match the service name and namespace published in the WSDL, or Service.create fails for
     * every URL.
     */
    private static final QName  REGISTRY_SERVICE_QNAME = new QName("http://registry.rio.renvetro.com/", "registry");

    private static final Class<?>[] LAZY_INIT_PROXY_INTERFACE = new Class<?>[] {
        RegistryService.class,
    };

    /**
     * Order follows the URL list; each call tries delegates from first to last and stops at the
     * first success.
     */
    private final List<RegistryService> prioritisedDelegates = new ArrayList<RegistryService>();
    /**
     * Set once at construction; lazy proxies never switch the client back on-line.
     */
    private final boolean isOffline;

    /**
     * 15 seconds.
     */
    private static final int    DEFAULT_REQUEST_TIMEOUT = 15000;
    private final int    requestTimeout;

    public WebServiceClientRegistryService(final Environment env,
                                           final File        localBackupDir,
                                           final Properties  configuration) {
        super(env, localBackupDir, configuration);

        final String urlList = configuration.getProperty(PROPERTY_REGISTRY_SERVICE_URL_LIST);
        if (urlList == null) {
            throw new InvalidConfigurationException("The Registry Service URL List is null.");
        }

        if (urlList.trim().isEmpty()) {
            throw new InvalidConfigurationException("The Registry Service URL List is blank.");
        }

        final String  timeoutAsString = configuration.getProperty(PROPERTY_REGISTRY_SERVICE_REQUEST_TIMEOUT);
        if (timeoutAsString != null && ! timeoutAsString.trim().isEmpty()) {
            // A non-numeric value throws NumberFormatException out of the constructor.
            this.requestTimeout = Integer.parseInt(timeoutAsString.trim());
        } else {
            this.requestTimeout = DEFAULT_REQUEST_TIMEOUT;
        }

        isOffline = initialise(urlList.split(";"));
    }


    /**
     * Builds a client with no local backup directory, empty configuration and the default timeout.
     */
    public WebServiceClientRegistryService(final Environment env, String... urlList) {
        super(env, null, new Properties());

        if (urlList == null) {
            throw new IllegalArgumentException("The Registry Service URL List is null.");

        } else if (urlList.length <= 0) {
            throw new IllegalArgumentException("The Registry Service URL List is empty.");

        }
        this.requestTimeout = DEFAULT_REQUEST_TIMEOUT;

        isOffline = initialise( urlList );
    }

    /**
     * Starts the <em>UMB Client</em> identified by the given registered {@code clientKey} and attached to the specified
     * {@code environment}.
     *
     * @param environment Environment to which the <em>UMB Client</em> belongs.
     * @param clientKey Registered name of the <em>UMB Client</em> whose configuration is required.
     * @return Configuration of the <em>UMB Client</em>.
     *
     * @throws RegistryServiceException if the configuration for the given <em>UMB Client</em> were invalid or were
     *     not found.
     *
     */
    @Override
    public Configuration start(final Environment environment, final String clientKey, final String clientDetails)
            throws RegistryServiceException {

        Configuration cfg = null;

        if (! isOffline()) {
            Exception  error = null;

            // Failover: the first delegate that answers wins. Clearing error on success keeps an
            // earlier delegate's failure from being thrown; when all fail, only the last exception
            // becomes the cause.
            for (final RegistryService delegate: prioritisedDelegates) {
                try {
                    cfg   = delegate.start(environment, clientKey, clientDetails);
                    logger.debug("start(): Started with= {}", cfg);
                    error = null;

                    break;

                } catch (Exception e) {
                    error = e;
                }
            }

            if (error != null) {
                throw new RegistryServiceException(new StringBuilder("Failed starting UMB Client= ")
                                                       .append(clientKey)
                                                       .toString(),
                                                   error);
            }

            // Backing up after each successful remote start keeps the local copy current for
            // OFF-LINE starts.
            backup(cfg);
            logger.debug("start(): Backed Up= {}", cfg);

        } else {
            logger.info("OFF-LINE, starting using the local backup of configuration for= {}", clientKey);
            // OFF-LINE mode never contacts a delegate; the configuration comes only from the local
            // backup.
            cfg = load(clientKey);
        }

        return cfg;
    }

    /**
     * Gets the configuration for the specified <em>UMB Client</em> attached to the given
     * {@code environment} and identified by the given registered {@code clientKey}.
     *
     * @param environment Environment to which the <em>UMB Client</em> belongs.
     * @param clientKey Registered name of the <em>UMB Client</em> whose configuration is required.
     *
     * @return {@code Configuration} of the <em>UMB Client</em>.
     *
     * @throws RegistryServiceException if the configuration for the given <em>UMB Client</em> were invalid or
     *     were not found.
     */
    @Override
    public Configuration getConfiguration(final Environment environment, final String clientKey)
            throws RegistryServiceException {

        Configuration cfg = null;

        if (! isOffline()) {
            Exception error = null;

            // Same failover rule as start: the first success wins and only the last failure is
            // reported.
            for (final RegistryService delegate: this.prioritisedDelegates) {
                try {
                    cfg   = delegate.getConfiguration(environment, clientKey);
                    logger.debug("getConfiguration(): Got= {}", cfg);
                    error = null;

                    break;

                } catch (Exception e) {
                    error = e;
                }
            }

            if (error != null) {
                throw new RegistryServiceException(new StringBuilder("Failed getting the configuration for UMB Client= ")
                                                       .append(clientKey)
                                                       .toString(),
                                                   error);
            }

            // The backup written here is what OFF-LINE calls read back through load.
            backup(cfg);
            logger.debug("getConfiguration(): Backed Up= {}", cfg);

        } else {
            logger.info("OFF-LINE, locating the local backup of configuration for= {}", clientKey);
            cfg = load(clientKey);
            logger.debug("getConfiguration(): Loaded local backup= {}", cfg);
        }

        return cfg;
    }

    /**
     * Sends a <em>heartbeat</em> for the <em>UMB Client</em> identified by the given registered {@code clientKey}
     * to the specified {@code environment}. Does nothing when off-line.
     *
     * @param environment Environment.
     * @param clientKey Registered name of the <em>UMB Client</em> which is subject to the <em>heartbeat</em>.
     *
     * @throws RegistryServiceException if the <em>heartbeat</em> could not be sent to any Registry Service.
     */
    @Override
    public void heartbeat(final Environment environment, final String clientKey) throws RegistryServiceException {

        // When OFF-LINE the heartbeat is skipped and no exception is thrown.
        if (! isOffline()) {
            Exception error = null;

            for (final RegistryService delegate: this.prioritisedDelegates) {
                try {
                    delegate.heartbeat(environment, clientKey);
                    error = null;

                    break;

                } catch (Exception e) {
                    error = e;
                }
            }

            if (error != null) {
                throw new RegistryServiceException(new StringBuilder("Failed maintaining the heartbeat for UMB Client= ")
                                                       .append(clientKey)
                                                       .toString(),
                                                   error);
            }
        }
    }

    /**
     * Reports statistics about a registered <em>UMB Client</em> identified by the given {@code clientKey},
     * to the specified {@code environment}. Does nothing when off-line.
     *
     * @param environment Environment.
     * @param clientKey Registered name of the <em>UMB Client</em> about which to report the statistics.
     * @param statistics Statistics about said <em>UMB Client</em>.
     *
     * @throws RegistryServiceException if the statistics could not be reported to any Registry Service.
     */
    @Override
    public void report(final Environment environment, final String clientKey, final String statistics)
            throws RegistryServiceException {

        // When OFF-LINE nothing is reported and no exception is thrown.
        if (! isOffline()) {
            Exception error = null;

            for (final RegistryService delegate: this.prioritisedDelegates) {
                try {
                    delegate.report(environment, clientKey, statistics);
                    error = null;

                    break;

                } catch (Exception e) {
                    error = e;
                }
            }

            if (error != null) {
                throw new RegistryServiceException(new StringBuilder("Failed reporting statistics for UMB Client= ")
                                                       .append(clientKey)
                                                       .toString(),
                                                   error);
            }
        }
    }

    /**
     * Stops the <em>UMB Client</em> identified by the given registered {@code clientKey} and attached to the specified
     * {@code environment}. Does nothing when off-line.
     *
     * @param environment Environment to which the <em>UMB Client</em> belongs.
     * @param clientKey Registered name of the <em>UMB Client</em> to stop.
     *
     * @throws RegistryServiceException if the <em>UMB Client</em> could not be stopped through any Registry Service.
     *
     */
    @Override
    public void stop(final Environment environment, final String clientKey)
            throws RegistryServiceException {

        // When OFF-LINE nothing is sent and no exception is thrown.
        if (! isOffline()) {
            Exception  error = null;

            for (final RegistryService delegate: prioritisedDelegates) {
                try {
                    delegate.stop(environment, clientKey);
                    error = null;

                    break;

                } catch (Exception e) {
                    error = e;
                }
            }

            if (error != null) {
                throw new RegistryServiceException(new StringBuilder("Failed stopping UMB Client= ")
                                                       .append(clientKey)
                                                       .toString(),
                                                   error);
            }
        }
    }

    /**
     * Builds one delegate per URL, falling back to a lazily initialised proxy when the service cannot be reached.
     *
     * @return {@code true} if no delegate could be connected eagerly.
     */
    private boolean initialise(final String... urlList) {

        // Stays true unless at least one port is built eagerly; lazy proxies alone leave the
        // client OFF-LINE.
        boolean isOffline = true;

        logger.debug("initialise(): Processing the Registry Service URLs.");

        URL    serviceUrl = null;
        for (String url: urlList) {
            // Whitespace around each entry is allowed; a null entry throws NullPointerException
            // here, outside the try.
            url = url.trim();

            try {
                // Assigned before anything else in the block can throw, so the catch-all branch
                // below builds its proxy for this URL.
                serviceUrl     = new URL(url + REGISTRY_SERVICE_URI);

                // The WSDL is fetched here; if the service cannot be reached this throws and the
                // URL gets a lazy proxy instead.
                final Service webservice = Service.create(serviceUrl, REGISTRY_SERVICE_QNAME);
                logger.debug("initialise(): Web Service= {}", webservice);

                final RegistryService delegate = webservice.getPort(RegistryService.class);

                // JAX-WS ports implement BindingProvider, which exposes the per-port request
                // context.
                final BindingProvider provider = (BindingProvider)delegate;

                final Map<String, Object> context = provider.getRequestContext();

                // These keys are read by the JAX-WS implementation bundled with the JDK; both take
                // milliseconds.
                context.put("com.sun.xml.internal.ws.connect.timeout", this.requestTimeout);
                context.put("com.sun.xml.internal.ws.request.timeout", this.requestTimeout);

                logger.info("Set JAX WS call timeout= {}", Integer.valueOf(this.requestTimeout));

                logger.debug("initialise(): Registry Service= {}", delegate);

                prioritisedDelegates.add(delegate);
                isOffline = false;

            } catch (MalformedURLException e) {
                // A malformed URL aborts construction instead of being deferred, because retrying
                // cannot repair it.
                throw new InvalidConfigurationException(new StringBuilder("Invalid URL for Registry Service= ")
                                                             .append(url)
                                                             .toString(),
                                                         e);

            } catch (Exception e) {
                // The proxy keeps this URL's place in the priority order and retries building the
                // port on each call until one succeeds.
                final InvocationHandler handler = new LazyInitRegistryServiceInvocationHandler(serviceUrl, REGISTRY_SERVICE_QNAME);

                final ClassLoader classLoader = getClass().getClassLoader();

                final RegistryService proxy = (RegistryService)Proxy.newProxyInstance(classLoader, LAZY_INIT_PROXY_INTERFACE, handler);

                prioritisedDelegates.add(proxy);

                // With the exception as the trailing argument, SLF4J logs its stack trace even
                // though the message has one placeholder.
                logger.debug("Added a lazy-init delegate Registry Service for URL '{}'", url, e);
            }
        }

        if (isOffline) {
            logger.info("Failed to connect to the Registry Service.");
            logger.info("Starting in OFF-LINE mode and using locally backed-up data, where possible.");
        }

        return isOffline;
    }

    private boolean isOffline() {
        return this.isOffline;
    }

    @Override
    public XPathConfiguration getSubscriberMapExtracter(final Environment environment, final String clientKey)
            throws RegistryServiceException {
        XPathConfiguration cfg = null;

        if (! isOffline()) {
            Exception error = null;

            for (final RegistryService delegate: this.prioritisedDelegates) {
                try {
                    cfg   = delegate.getSubscriberMapExtracter(environment, clientKey);
                    logger.debug("getConfiguration(): Got= {}", cfg);
                    error = null;

                    break;

                } catch (Exception e) {
                    error = e;
                }
            }

            if (error != null) {
                throw new RegistryServiceException(new StringBuilder("Failed getting the configuration for UMB Client= ")
                                                       .append(clientKey)
                                                       .toString(),
                                                   error);
            }

            // Stored under clientKey so that loadXPathConfiguration can return it when OFF-LINE.
            backupXPathConfiguration(clientKey, cfg);
            logger.debug("getConfiguration(): Backed Up= {}", cfg);

        } else {
            logger.info("OFF-LINE, locating the local backup of configuration for= {}", clientKey);
            cfg = loadXPathConfiguration(clientKey);
            logger.debug("getConfiguration(): Loaded local backup= {}", cfg);
        }

        return cfg;
    }
}
