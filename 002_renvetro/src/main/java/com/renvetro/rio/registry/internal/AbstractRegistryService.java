/*
 * Base for registry services that keeps the target environment, a local backup directory and a
 * read-only copy of the service properties. It gives subclasses a file cache for two JAXB-bound
 * types. Configuration and XPathConfiguration objects are each written to and read from a file in
 * the backup directory, named from a client key, using marshallers borrowed from per-type pools
 * and returned in finally blocks. Loading a Configuration also rejects a file whose recorded
 * environment differs from this service's. The two JAXB contexts are built once per class and
 * shared by all instances.
 */
package com.renvetro.rio.registry.internal;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.exception.ConfigurationNotFoundException;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.internal.util.jaxb.MarshallerPool;
import com.renvetro.rio.registry.internal.util.jaxb.UnmarshallerPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRegistryService implements RegistryService
{
    /**
     * File name patterns filled with the client key: key abc gives abc.cached.configuration for a
     * Configuration and abc.subscriber.map.extracter.cached.configuration for an
     * XPathConfiguration, so the two files never overwrite each other.
     */
    private static final String CACHED_FILE_NAME_TEMPLATE = "%s.cached.configuration";
    private static final String CACHED_SUB_MAP_EXTRACT_FILE_NAME_TEMPLATE = "%s.subscriber.map.extracter.cached.configuration";

    private static final JAXBContext bindContextToConfiguration;
    private static final JAXBContext bindContextToXPathConfiguration;
    /**
     * A JAXBContext is costly to build and thread-safe, so both are made once here. A
     * JAXBException becomes IllegalStateException, which the JVM reports as
     * ExceptionInInitializerError, leaving the class unusable.
     */
    static
    {
        try
        {
            bindContextToConfiguration = JAXBContext
                    .newInstance(Configuration.class);
            bindContextToXPathConfiguration = JAXBContext
                    .newInstance(XPathConfiguration.class);
        }
        catch (JAXBException e)
        {
            throw new IllegalStateException("Failed to create the JAXB Context.",
                                            e);
        }
    }
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Environment environment;
    /**
     * Not null-checked; with null, the File(File, String) constructor used below resolves cache
     * names against the working directory.
     */
    private final File localBackupDirectory;
    private final Map<String, String> configuration;

    /**
     * Each instance has its own pools, but all pools share the static contexts. Each pair must be
     * used only with its own type, since a context binds only the class it was created for.
     */
    private final MarshallerPool marshallerPool;

    private final UnmarshallerPool unmarshallerPool;

    private final MarshallerPool marshallerPoolToXPathConfiguration;

    private final UnmarshallerPool unmarshallerPoolToXPathConfiguration;

    protected AbstractRegistryService(final Environment env,
                                      final File localBackupDir,
                                      final Properties configuration)
    {
        if (env == null)
        {
            throw new IllegalArgumentException("The Registry Service Environment is null.");
        }
        
        if (configuration == null)
        {
            throw new IllegalArgumentException("The specified Registry Service configuration is null.");
        }

        this.environment = env;
        this.localBackupDirectory = localBackupDir;

        // Every key and value is converted with toString into a new HashMap and wrapped as
        // unmodifiable, so later changes to the passed Properties never reach getConfiguration.
        if (configuration.isEmpty() == false)
        {
            final Map<String, String> copy = new HashMap<>(configuration.size());
            for (Map.Entry<Object, Object> entry : configuration.entrySet())
            {
                copy.put(entry.getKey().toString(), entry.getValue().toString());
            }

            logger.debug("<init>(): Copied the Registry Service configuration.");
            this.configuration = Collections.unmodifiableMap(copy);

            // The guard skips building the TreeMap when info logging is off. The TreeMap sorts
            // keys naturally, so String keys are logged alphabetically, read from the argument
            // rather than the copy.
            if (logger.isInfoEnabled())
            {
                logger.info("Received Registry Service Configuration: ");
                final Map<Object, Object> sorted = new TreeMap<>(configuration);
                for (Map.Entry<Object, Object> entry : sorted.entrySet())
                {
                    logger.info("  '{}' : '{}'", entry.getKey(), entry.getValue());
                }
            }
        }
        else
        {
            // Empty properties give the shared immutable empty map rather than a copy.
            this.configuration = Collections.emptyMap();
        }
        
        marshallerPool = new MarshallerPool(bindContextToConfiguration);
        unmarshallerPool = new UnmarshallerPool(bindContextToConfiguration);


        marshallerPoolToXPathConfiguration = new MarshallerPool(  bindContextToXPathConfiguration);
        unmarshallerPoolToXPathConfiguration = new UnmarshallerPool(bindContextToXPathConfiguration);
    }

    protected final Environment getEnvironment()
    {
        return this.environment;
    }

    protected final File getLocalBackupDirectory()
    {
        return this.localBackupDirectory;
    }

    protected final Map<String, String> getConfiguration()
    {
        return this.configuration;
    }

    /**
     * Reads back what backup wrote for the same client key. A missing file throws
     * ConfigurationNotFoundException before any stream or unmarshaller is taken. Any failure while
     * opening or unmarshalling is wrapped in RegistryServiceException, with the client key in its
     * message.
     */
    protected final Configuration load(final String clientKey)
            throws RegistryServiceException
    {
        final File cachedFile = new File(this.getLocalBackupDirectory(),
                                         String.format(CACHED_FILE_NAME_TEMPLATE,
                                                       clientKey));
        logger.debug("load(): Loading local backup of configuration from file= '{}'",
                     cachedFile);

        if (cachedFile.exists() == false)
        {
            String msg = "The Registry Service is inaccessible and no local configuration backup exists for= ";
            throw new ConfigurationNotFoundException(msg + clientKey);
        }

        Configuration cfg = null;
        InputStream is = null;
        Unmarshaller unmarshaller = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(cachedFile));

            // Checked out inside the try, so a pool failure is wrapped too. The finally block
            // closes the stream first, logs rather than rethrows a close failure, then checks the
            // unmarshaller back in on every path.
            unmarshaller = unmarshallerPool.checkOut();

            cfg = (Configuration) unmarshaller.unmarshal(new StreamSource(is));
        }
        catch (Exception e)
        {
            throw new RegistryServiceException("Failed to load the local configuration backup for= " + clientKey,
                                               e);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                logger.warn("Failed to close the local backup InputStream.", e);
            }

            unmarshallerPool.checkIn(unmarshaller);
        }

        // Runs after resources are released; a file written by a UAT service and read by a DEV
        // service throws here instead of being returned.
        if (cfg.getConnectivityInfo().getEnvironment() != this.getEnvironment())
        {
            throw new RegistryServiceException("The cached configuration is not valid for the current environment.");
        }

        return cfg;
    }

    /**
     * Takes the file name from the configuration's own client key, which is the name
     * load(clientKey) later looks for. FileOutputStream creates or truncates the file; if the
     * backup directory does not exist, the open fails and the error is wrapped.
     */
    protected final void backup(final Configuration configuration)
            throws RegistryServiceException
    {
        final String clientKey = configuration.getRegistryInfo().getClientKey();

        final File cacheFile = new File(this.getLocalBackupDirectory(),
                                        String.format(CACHED_FILE_NAME_TEMPLATE,
                                                      clientKey));
        logger.debug("backup(): Saving configuration for '{}' to File= '{}'",
                     clientKey, cacheFile);

        OutputStream os = null;
        Marshaller marshaller = null;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(cacheFile));

            marshaller = marshallerPool.checkOut();

            marshaller.marshal(configuration, new StreamResult(os));
        }
        catch (Exception e)
        {
            throw new RegistryServiceException("Failed to backup the configuration for= " + clientKey,
                                               e);
        }
        finally
        {
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (Exception e)
            {
                logger.warn("Failed to close the local backup OutputStream.", e);
            }

            // Runs in finally, so the marshaller goes back to the pool whether marshalling
            // succeeded or failed.
            marshallerPool.checkIn(marshaller);
        }
    }

    /**
     * Counterpart of load for the XPathConfiguration file, but with no environment check. It
     * declares no throws clause, so the RegistryServiceException and
     * ConfigurationNotFoundException it throws must be unchecked.
     */
    protected final XPathConfiguration loadXPathConfiguration(final String clientKey)
    {
        final File cachedFile = new File(this.getLocalBackupDirectory(),
                                         String.format(CACHED_SUB_MAP_EXTRACT_FILE_NAME_TEMPLATE,
                                                       clientKey));
        logger.debug("load(): Loading local backup of configuration from file= '{}'",
                     cachedFile);

        if (cachedFile.exists() == false)
        {
            String msg = "The Registry Service is inaccessible and no local subscriber map extracter configuration backup exists for= ";
            
            throw new ConfigurationNotFoundException(msg + clientKey);
        }

        XPathConfiguration cfg = null;
        InputStream is = null;
        Unmarshaller unmarshaller = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(cachedFile));

            unmarshaller = unmarshallerPoolToXPathConfiguration.checkOut();

            cfg = (XPathConfiguration) unmarshaller.unmarshal(new StreamSource(is));
        }
        catch (Exception e)
        {
            throw new RegistryServiceException("Failed to load the local configuration backup for= " + clientKey,
                                               e);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                logger.warn("Failed to close the local backup InputStream.", e);
            }

            unmarshallerPoolToXPathConfiguration.checkIn(unmarshaller);
        }

       return cfg;
    }

    /**
     * The client key comes from the argument rather than the object, so it must match the key
     * later passed to loadXPathConfiguration, or that method will not find the file.
     */
    protected final void backupXPathConfiguration(final String clientKey, final XPathConfiguration configuration)
    {
        final File cacheFile = new File(this.getLocalBackupDirectory(),
                                        String.format(CACHED_SUB_MAP_EXTRACT_FILE_NAME_TEMPLATE,
                                                      clientKey));
        logger.debug("backup(): Saving configuration for '{}' to File= '{}'",
                     clientKey, cacheFile);

        OutputStream os = null;
        Marshaller marshaller = null;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(cacheFile));

            marshaller = marshallerPoolToXPathConfiguration.checkOut();

            marshaller.marshal(configuration, new StreamResult(os));
        }
        catch (Exception e)
        {
            throw new RegistryServiceException("Failed to backup the configuration for= " + clientKey,
                                               e);
        }
        finally
        {
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (Exception e)
            {
                logger.warn("Failed to close the local backup OutputStream.", e);
            }

            marshallerPoolToXPathConfiguration.checkIn(marshaller);
        }
    }
}
