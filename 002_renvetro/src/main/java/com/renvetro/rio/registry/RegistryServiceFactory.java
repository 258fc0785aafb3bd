/*
 * Builds and caches one RegistryService per factory. The constructor checks its arguments and
 * prepares a writable per-user, per-environment backup directory. create() then loads Properties
 * from the first matching classpath resource and picks an implementation class name from them
 * based on a system property. It loads that class reflectively, checks that it extends
 * AbstractRegistryService, and calls its public (Environment, File, Properties) constructor.
 * create() is synchronized and is the only caller of getConfiguration, so the configuration and
 * service fields are both filled under the same lock.
 */
package com.renvetro.rio.registry;

import com.renvetro.rio.registry.exception.ConfigurationNotFoundException;
import com.renvetro.rio.registry.exception.InvalidConfigurationException;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.registry.internal.AbstractRegistryService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegistryServiceFactory {
    /**
     * The logger is keyed to RegistryService, not to this factory, so its output appears under
     * that category.
     */
    private static final Logger logger = LoggerFactory.getLogger(RegistryService.class);
    private static final File DEFAULT_LOCAL_BACKUP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"));
    /**
     * Tried in order, most specific first, and the first resource found wins. The leading slash
     * makes getResource resolve from the classpath root instead of this package.
     */
    private static final List<String> CONFIG_FILE_NAME_TEMPLATE_LIST = Arrays.asList(
        "/rio_registry-%s.%s.properties", // rio_registry-<environment>.<region>.properties
        "/rio_registry-%s.properties",    // rio_registry-<environment>.properties
        "/rio_registry.properties"        // rio_registry.properties
    );
    public static final String REGISTRY_SERVICE_REDIRECTION_KEY_PREFIX = "RioRegistryServiceRedirection";
    private static final String REGISTRY_SERVICE_REDIRECTION_KEY_TEMPLATE = REGISTRY_SERVICE_REDIRECTION_KEY_PREFIX + "-%s.%s";
    private static final String PROPERTY_REGISTRY_SERVICE_CLASS_NAME = "rio.registry.service.class.name";
    private static final String PROPERTY_REGISTRY_SERVICE_CLASS_NAME_HTTP = "rio.registry.service.class.name.http";
    /**
     * Implementations must declare a public constructor with exactly these parameter types in this
     * order, because getConstructor matches only public constructors.
     */
    private static final Class<?>[] REGISTRY_SERVICE_PARAMETER_TYPES = { Environment.class, File.class, Properties.class };
    private final Environment environment;
    private final Region region;
    private final File localBackupDirectory;

    /**
     * Both fields start null and are filled lazily by create(); configuration stays cached even if
     * building the service later fails.
     */
    private Properties configuration;
    private RegistryService registryService;

    public RegistryServiceFactory(Environment environment, Region region, File localBackupDirectory) {
        if (environment == null) {
            throw new IllegalArgumentException("The specified Environment is null. ");
        }

        if (region == null) {
            throw new IllegalArgumentException("The specified Region is null. ");
        }

        if (localBackupDirectory == null) {
            throw new IllegalArgumentException("The specified Local Backup Directory is null. ");
        } else {
            // Nests the directory as base/<user.name>/Rio/RegistryService/<environment name>, for
            // example /tmp/svc/Rio/RegistryService/N for base /tmp, user svc and environment N.
            // Without user.name, the current time in milliseconds makes the directory differ on
            // each construction.
            localBackupDirectory = new File(localBackupDirectory, System.getProperty("user.name", "unknown-" + System.currentTimeMillis()));
            localBackupDirectory = new File(localBackupDirectory, "Rio");
            localBackupDirectory = new File(localBackupDirectory, "RegistryService");
            localBackupDirectory = new File(localBackupDirectory, environment.name());

            try {
                // The exists check lets an existing directory pass; otherwise mkdirs must create
                // it, parents included.
                if (!localBackupDirectory.exists() && !localBackupDirectory.mkdirs()) {
                    String msg = "The specified Local Backup Directory, '%s', does not exist and cannot be created. ";
                    throw new IllegalArgumentException(String.format(msg, localBackupDirectory));
                }
            } catch (SecurityException se) {
                String msg = "The specified Local Backup Directory, '%s', does not exist and cannot be created. ";
                throw new IllegalArgumentException(String.format(msg, localBackupDirectory));
            }

            // The path may exist as a regular file, which exists() alone would accept.
            if (!localBackupDirectory.isDirectory()) {
                throw new IllegalArgumentException("The Local Backup Directory , '" + localBackupDirectory + "', is not a directory.");
            }

            if (!localBackupDirectory.canWrite()) {
                String msg = "The specified Local Backup Directory, '%s', is not writable. ";
                throw new IllegalArgumentException(String.format(msg, localBackupDirectory));
            }
        }

        // Fields are assigned only after every check has passed, so no factory is built with an
        // unusable directory.
        this.environment = environment;
        this.region = region;
        this.localBackupDirectory = localBackupDirectory;
        logger.info("Created a Registry Service Factory with Environment= '{}' and Region= '{}'.", environment, region);
    }

    public RegistryServiceFactory(Environment environment, Region region) {
        this(environment, region, DEFAULT_LOCAL_BACKUP_DIRECTORY);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * If building the service throws, the field stays null and the next call retries. Every caller
     * gets the same instance once building succeeds.
     */
    public synchronized RegistryService create() throws RegistryServiceException {
        if (registryService == null) {
            logger.info("Creating the configured Registry Service.");
            this.registryService = internalCreate(getConfiguration());
            logger.debug("create(): Created a local Master Registry Service Client= {}", registryService);
            logger.info("Successfully created the Registry Service.");
        }

        return registryService;
    }

    private Properties getConfiguration() {
        if (configuration == null) {
            for (String template : CONFIG_FILE_NAME_TEMPLATE_LIST) {
                // String.format ignores extra arguments, so for environment X and region Y the
                // templates yield /rio_registry-X.Y.properties, /rio_registry-X.properties and the
                // literal /rio_registry.properties.
                final String filename = String.format(template, environment, region);
                logger.debug("getConfiguration(): Searching the Classpath for File= '{}'", filename);
                // The extra getResource lookup runs only when debug logging is on, so it adds no
                // cost otherwise.
                if (logger.isDebugEnabled()) {
                    logger.debug("getConfiguration(): Found= {}", RegistryServiceFactory.class.getResource(filename));
                }

                final InputStream is = RegistryServiceFactory.class.getResourceAsStream(filename);
                if (is != null) {
                    try {
                        final Properties tmp = new Properties();
                        // InputStreamReader is built without a charset, so the platform default
                        // decodes the file.
                        tmp.load(new BufferedReader(new InputStreamReader(is)));
                        this.configuration = tmp;
                        logger.info("Loaded the Registry Service Client Configuration.");
                    } catch (IOException ioe) {
                        String msg = String.format("Failed to load the Registry Service Configuration File, %s", filename);
                        // The configuration field stays unset on a read failure, so a later call
                        // searches the classpath again.
                        throw new RegistryServiceException(msg, ioe);
                    } finally {
                        // The stream is closed whether or not loading succeeded, and a failed
                        // close is only logged.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ioe) {
                                logger.warn("FAILED closing the Resource InputStream. ", ioe);
                            }
                        }
                    }

                    // Stops at the first resource found, even if a less specific file also exists.
                    break;
                }
            }

            if (configuration == null) {
                throw new ConfigurationNotFoundException("Failed to locate a Registry Service Configuration File.");
            }
        }

        return configuration;
    }

    private RegistryService internalCreate(final Properties configuration) {
        // Only the value http, in any letter case, selects the http class-name property; every
        // other value, the default webservice included, selects the plain one.
        String serviceConnectionType = System.getProperty("rio.registry.service.client.connectivity", "webservice");
        logger.debug("Property value for rio.registry.service.client.connectivity = {}", serviceConnectionType);
        String className = null;
        if ("http".equalsIgnoreCase(serviceConnectionType)) {
            className = configuration.getProperty(PROPERTY_REGISTRY_SERVICE_CLASS_NAME_HTTP);
        } else {
            className = configuration.getProperty(PROPERTY_REGISTRY_SERVICE_CLASS_NAME);
        }
        // A missing key and an empty value are reported as separate configuration errors.
        if (className == null) {
            throw new InvalidConfigurationException("The Registry Service Implementation Class Name is null.");
        }

        if (className.isEmpty()) {
            throw new InvalidConfigurationException("The Registry Service Implementation Class Name is empty.");
        }

        Class<?> aClass = null;

        try {
            aClass = Class.forName(className);
            logger.debug("internalCreate(): Loaded Class= {}", aClass);
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidConfigurationException("The Registry Service Implementation Class was not found.", cnfe);
        }

        // Rejects loadable classes outside the AbstractRegistryService hierarchy before any
        // constructor lookup.
        if (! AbstractRegistryService.class.isAssignableFrom(aClass)) {
            throw new InvalidConfigurationException("The Registry Service Implementation Class is not actually a Registry Service Implementation.");
        }

        // This cast is unchecked and performs no check at run time.
        final Class<RegistryService> serviceClass = (Class<RegistryService>) aClass;
        Constructor<RegistryService> constructor = null;
        try {
            constructor = serviceClass.getConstructor(REGISTRY_SERVICE_PARAMETER_TYPES);
            logger.debug("internalCreate(): Got Constructor= {}", constructor);
        } catch (Exception e) {
            // Catches any failure of the lookup, including NoSuchMethodException when the
            // signature does not match exactly, and reports it as a configuration error.
            throw new InvalidConfigurationException("The required Constructor is not present.", e);
        }

        try {
            // The argument order must match REGISTRY_SERVICE_PARAMETER_TYPES: environment, backup
            // directory, properties.
            final Object[] parameters = new Object[]{environment, localBackupDirectory, configuration};
            final RegistryService localService = constructor.newInstance(parameters);
            logger.debug("internalCreate(): Created RegistryService= " + localService);
            return localService;
        } catch (InvocationTargetException ite) {
            // A RegistryServiceException thrown by the implementation's constructor is rethrown
            // unwrapped, so its fault info reaches the caller. Any other thrown error is wrapped
            // with the original as cause.
            if (ite.getTargetException() instanceof RegistryServiceException) {
                throw (RegistryServiceException) ite.getTargetException();
            }

            throw new RegistryServiceException("Failed creating the Registry Service instance.", ite.getTargetException());
        } catch (Exception e) {
            // Covers reflective failures such as an abstract class or an inaccessible constructor.
            throw new RegistryServiceException("Failed invoking the Registry Service constructor.", e);
        }
    }

    /**
     * Unmarshals an XML string into TransportConfiguration and copies its map into new Properties.
     * On a binding failure it only logs and returns empty Properties, so callers cannot tell bad
     * XML from an empty map.
     */
    private static final Properties convertToProperties(String config) {
        final Properties converted = new Properties();

        try {
            final TransportConfiguration tc = JAXB.unmarshal(new StringReader(config), TransportConfiguration.class);
            converted.putAll(tc.configuration);
        } catch (DataBindingException dbe) {
            logger.warn("Failed unbinding the Registry Service Factory Redirection Configuration= {}", config, dbe);
        }

        return converted;
    }

    /**
     * JAXB binds fields directly; the map sits under a required entries wrapper inside a
     * transportConfiguration root element.
     */
    @XmlAccessorType(value = XmlAccessType.FIELD)
    @XmlRootElement(name = "transportConfiguration")
    private static class TransportConfiguration {
        @XmlElementWrapper(name = "entries", required = true)
        private Map<String, String> configuration;
    }
}
