package com.renvetro.rio.umb;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceFactory;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.umb.client.AbstractUmbClient;
import com.renvetro.rio.umb.client.UmbErrorListener;
import com.renvetro.rio.umb.client.internal.InvokingClient;
import com.renvetro.rio.umb.exception.ClientCreationException;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.exception.InvalidHostInvocationException;
import com.renvetro.rio.umb.exception.InvalidUserInvocationException;
import com.renvetro.rio.umb.publish.UmbPublisher;
import com.renvetro.rio.umb.publish.internal.AbstractUmbPublisher;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.UmbSubscriber;
import com.renvetro.rio.umb.subscribe.internal.AbstractUmbSubscriber;
import com.renvetro.rio.umb.util.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to create UMB Publisher or Subscriber Clients.
 * <p>
 * The Registry Service is invoked to fetch the UMB Client Configuration for the UMB Client. If secured, then the
 * invocation will be checked against the registered Security preferences.
 * <p>
 * On creation of the {@code UmbClientFactory}, a Registry Service ({@code RegistryService}) is instantiated to service
 * subsequent invocations; it is recommended to use the same {@code UmbClientFactory} for all publisher or subscriber
 * creations.
 * 
 * @see UmbPublisher
 * @see UmbSubscriber
 * @see RegistryService
 */
public final class UmbClientFactory {
    /** The Logger for the UMB Client Factory */
    private static final Logger logger = LoggerFactory.getLogger(UmbClientFactory.class);

    /** The Required Publisher Constructor parameters. */
    private static final Class<?>[] PUBLISHER_PARAMETERS = { RegistryService.class, Environment.class,
            Configuration.class, UmbErrorListener.class };

    /** The Required Subscriber Constructor parameters. */
    private static final Class<?>[] SUBSCRIBER_PARAMETERS = { RegistryService.class, Environment.class,
            Configuration.class, UmbMessageHandlerFactory.class };

    /** The Host Name delimiters. */
    private static final String HOSTNAME_DELIMITER     = ";";
    /**
     * The alternate delimiter is used only when the primary ";" does not occur.
     */
    private static final String ALT_HOSTNAME_DELIMITER = ",";

    /** The JMS Payload Type Class System Property Key. */
    private static final String PAYLOAD_TYPE_CLASS = "rio.umb.transport.jms.payload.type.class";

    /** The Application Environment. */
    private final Environment environment;

    /** The Registry Service. */
    private final RegistryService registryService;

    /**
     * Instantiates a new UMB Client Factory for the specified Environment.
     * 
     * @param env The application runtime environment.
     * @param region The region associated with the application runtime.
     * @param localDir The directory where local Configurations are stored.
     */
    public UmbClientFactory(final Environment env, final Region region, final File localDir) {
        try {
            RegistryServiceFactory rsf = null;
            // A null localDir selects the registry factory without a local configuration
            // directory.
            if (localDir != null) {
                if (logger.isInfoEnabled()) {
                    final String f = "Creating UMB Client Factory for Environment/Region/Cache Dir= '%s' / '%s' / '%s'";
                    logger.info(String.format(f, env, region, localDir));
                }
                rsf = new RegistryServiceFactory(env, region, localDir);
            } else {
                logger.info("Creating UMB Client Factory for Environment/Region= '{}' / '{}'", env, region);
                rsf = new RegistryServiceFactory(env, region);
            }
            logger.debug("<init>(): Created RegistryServiceFactory= {}", rsf);
            this.environment = env;
            // The environment is assigned before the registry service is created. Any runtime
            // failure from the registry factory or from create() is rethrown as a
            // ConfigurationException that keeps the cause.
            this.registryService = rsf.create();
            logger.debug("<init>(): Created a Registry Service= {}", registryService);
        } catch (final RuntimeException e) {
            throw new ConfigurationException("Failed to create the Registry Service.", e);
        }
    }

    /**
     * Instantiates a new UMB Client Factory for the specified Environment.
     * 
     * @param env The application runtime environment.
     * @param region The region associated with the application runtime.
     */
    public UmbClientFactory(final Environment env, final Region region) {
        this(env, region, null);
    }

    /**
     * Creates a new UMB Publisher Client for the specified Client Key. The associated UMB publisher will be initialised
     * on return.
     * 
     * @param clientKey The Key for the UMB Client.
     * @return The new UMB Publisher.
     * @throws IllegalArgumentException The UMB Client Key is {@code null}.
     * @throws IllegalArgumentException The UMB Client Key is Empty.
     * @throws ClientCreationException The creation of the publisher failed.
     */
    public <T> UmbPublisher<T> createPublisher(final String clientKey) throws ClientCreationException {
        // No error listener is supplied; null is passed through to the client constructor.
        return createPublisher(clientKey, null);
    }

    /**
     * Creates a new UMB Publisher Client for the specified Client Key. The associated UMB publisher will be initialised
     * on return.
     * 
     * @param clientKey The Key for the UMB Client.
     * @param errorListener The UMB Error Listener.
     * @return The new UMB Publisher.
     * @throws IllegalArgumentException The UMB Client Key is {@code null}.
     * @throws IllegalArgumentException The UMB Client Key is Empty.
     * @throws ClientCreationException The creation of the publisher failed.
     */
    public <T> UmbPublisher<T> createPublisher(final String clientKey, final UmbErrorListener errorListener)
            throws ClientCreationException {
        // The key is validated before any registry call, so a bad key never reaches the registry.
        if (clientKey == null) {
            throw new IllegalArgumentException("The specified UMB Client Key is null.");
        }
        if (clientKey.isEmpty()) {
            throw new IllegalArgumentException("The specified UMB Client Key is empty.");
        }
        final AbstractUmbPublisher<T> publisher = createClient(clientKey, PUBLISHER_PARAMETERS,
                errorListener);
        logger.debug("createPublisher(): Created= {}", publisher);
        // The publisher is initialised before it is returned, so callers receive a ready client.
        publisher.initialise();
        logger.info("Initialised the UMB Publisher for Client Key '{}'.", clientKey);
        return publisher;
    }

    /**
     * Creates a new UMB Subscriber Client for the specified Client Key. The associated UMB subscriber will be started
     * on return.
     * 
     * @param clientKey The Key for the UMB Client.
     * @param factory The UMB Message Handler Factory for the UMB Client.
     * @return The new UMB Subscriber.
     * @throws IllegalArgumentException The UMB Client Key is {@code null}.
     * @throws IllegalArgumentException The UMB Client Key is Empty.
     * @throws IllegalArgumentException The UMB Message Handler Factory is {@code null}.
     * @throws ClientCreationException The creation of the subscriber failed.
     */
    public <T> UmbSubscriber<T> createSubscriber(final String clientKey, final UmbMessageHandlerFactory<T> factory)
            throws ClientCreationException {
        if (clientKey == null) {
            throw new IllegalArgumentException("The specified UMB Client Key is null.");
        }
        if (clientKey.isEmpty()) {
            throw new IllegalArgumentException("The specified UMB Client Key is empty.");
        }
        // Unlike the publisher's error listener, which may be null, a subscriber requires a
        // handler factory.
        if (factory == null) {
            throw new IllegalArgumentException("The specified UMB Message Handler Factroy is null.");
        }
        final AbstractUmbSubscriber<T> subscriber = createClient(clientKey, SUBSCRIBER_PARAMETERS,
                factory);
        logger.debug("createSubscriber(): Created= {}", subscriber);
        // Initialisation must complete before start; the subscriber is returned already running.
        subscriber.initialise();
        logger.info("Initialised the UMB Subscriber for Client Key '{}'.", clientKey);
        subscriber.start();
        logger.info("Started the UMB Subscriber for Client Key '{}'.", clientKey);
        return subscriber;
    }

    /**
     * Creates a UMB Client of the specified Type and with the specified Key.
     * 
     * @param clientKey The UMB Client Key.
     * @param parameters The Constructor parameter types for the UMB Client.
     * @param arguments The additional Constructor arguments for the UMB Client.
     * @return The new UMB Client.
     * @throws ClientCreationException The creation of the client failed.
     */
    @SuppressWarnings("unchecked")
    private <C> C createClient(final String clientKey, final Class<?>[] parameters, final Object... arguments) {
        /** Fetch the client configuration */
        final InvokingClient invoker = new InvokingClient().initialise();
        // The configuration is fetched from the registry before the host and user checks, so both
        // checks use the registry's connectivity values.
        final Configuration clientConfig = registryService.start(environment, clientKey, invoker.serialise());
        logger.debug("createClient(): Client Configuration= {}", clientConfig);
        /** Check the host. */
        if ((Environment.PRD == environment) || (Environment.COB == environment)
                || !clientConfig.getConnectivityInfo().getHostName().isEmpty()) {
            // The configured list is split on ";" if any ";" is present, otherwise on ",", so ";"
            // wins and the two are never mixed: "hostA;hostB,hostC" yields "hostA" and
            // "hostB,hostC". In PRD and COB the check runs even when the configured value is
            // empty; the list is then a single empty entry, and no host matches it.
            String[] restrictedToList = null;
            if (clientConfig.getConnectivityInfo().getHostName().contains(HOSTNAME_DELIMITER)) {
                restrictedToList = clientConfig.getConnectivityInfo().getHostName().split(HOSTNAME_DELIMITER);
            } else {
                restrictedToList = clientConfig.getConnectivityInfo().getHostName().split(ALT_HOSTNAME_DELIMITER);
            }
            boolean isRestrictedToHost = false;
            final String currentCanonicalHostname = getCurrentCanonicalHostname();
            final String currentShortHostname = getCurrentHostname();
            for (final String restrictedTo : restrictedToList) {
                // Matching is case-insensitive and the first match ends the loop. The canonical
                // name is tried before the short name.
                if (currentCanonicalHostname.equalsIgnoreCase(restrictedTo.trim())) {
                    isRestrictedToHost = true;
                    break;
                }
                // Each entry is also reduced to its short form and compared with the local short
                // host name. For example, "app01.example.net" becomes "app01". An entry with no
                // dot, or one starting with a dot, is compared whole.
                final int shortnameIndex = restrictedTo.indexOf(".");
                final String restrictedToShortname = (shortnameIndex > 0) ? restrictedTo.substring(0, shortnameIndex)
                        : restrictedTo;
                if (currentShortHostname.equalsIgnoreCase(restrictedToShortname.trim())) {
                    isRestrictedToHost = true;
                    break;
                }
            }
            if (!isRestrictedToHost) {
                final String msg = "The current host, '%s', does not match the configured host, '%s'.";
                throw new InvalidHostInvocationException(String.format(msg, currentCanonicalHostname,
                        clientConfig.getConnectivityInfo().getHostName()));
            }
        }
        /** Check the user. */
        if ((Environment.PRD == environment) || (Environment.COB == environment)
                || !clientConfig.getConnectivityInfo().getUserName().isEmpty()) {
            // This follows the same rules as the host check: ";" takes precedence over ",", and
            // PRD and COB always check. Unlike host names, user names are compared
            // case-sensitively after trimming.
            String[] restrictedAsList = null;
            if (clientConfig.getConnectivityInfo().getUserName().contains(HOSTNAME_DELIMITER)) {
                restrictedAsList = clientConfig.getConnectivityInfo().getUserName().split(HOSTNAME_DELIMITER);
            } else {
                restrictedAsList = clientConfig.getConnectivityInfo().getUserName().split(ALT_HOSTNAME_DELIMITER);
            }
            final String currentUser = getCurrentUsername();
            boolean isRestrictedAsUser = false;
            for (final String restrictedAs : restrictedAsList) {
                if (currentUser.equals(restrictedAs.trim())) {
                    isRestrictedAsUser = true;
                    break;
                }
            }
            if (!isRestrictedAsUser) {
                final String msg = "The current Username, '%s', does not match the configured Username, '%s'.";
                throw new InvalidUserInvocationException(String.format(msg, currentUser,
                        clientConfig.getConnectivityInfo().getUserName()));
            }
        }
        /** Get the UMB Client Class Name. */
        String clientClassName = System.getProperty(PAYLOAD_TYPE_CLASS);
        // A system property set to a non-empty value overrides the class name from the registry.
        // An empty property is treated as unset.
        if ((clientClassName == null) || clientClassName.isEmpty()) {
            clientClassName = clientConfig.getClientInfo().getClientClassName();
        }
        /** Instantiate the UMB Client. */
        if (clientClassName == null) {
            // Null and empty class names are rejected before Class.forName is attempted.
            throw new ConfigurationException("The UMB Client Class  is null.");
        }
        if (clientClassName.isEmpty()) {
            throw new ConfigurationException("The specified UMB Client Key is empty.");
        }
        final String msg = "The UMB Client Class, '" + clientClassName + "', ";
        try {
            final Class<?> aClass = Class.forName(clientClassName);
            logger.debug("createClient(): Got Class= {}", aClass);
            // A loaded class that is not an AbstractUmbClient is rejected here, before any
            // constructor lookup or instantiation.
            if (!AbstractUmbClient.class.isAssignableFrom(aClass)) {
                throw new ConfigurationException(msg + "is not actually a UMB Client Class.");
            }
            final Class<C> clientClass = (Class<C>)aClass;
            final Constructor<C> ctor = clientClass.getConstructor(parameters);
            logger.debug("createClient(): Got Constructor= {}", ctor);
            // The argument order must mirror PUBLISHER_PARAMETERS and SUBSCRIBER_PARAMETERS: three
            // fixed arguments followed by the caller's extras. createPublisher(key) passes a
            // one-element extras array holding null, so the constructor still receives four
            // arguments, the last being null.
            final List<Object> merged = new ArrayList<>();
            merged.add(registryService);
            merged.add(environment);
            merged.add(clientConfig);
            merged.addAll(Arrays.asList(arguments));
            final C client = ctor.newInstance(merged.toArray(new Object[0]));
            logger.debug("createClient(): Created UMB Client Instance= {}", client);
            return client;
        } catch (final ClassNotFoundException e) {
            throw new ClientCreationException(msg + " was not found.", e);
        } catch (final SecurityException e) {
            throw new ClientCreationException(msg + " is secured.", e);
        } catch (final NoSuchMethodException e) {
            throw new ClientCreationException(msg + " does not have the required Constructor.", e);
        } catch (final IllegalArgumentException e) {
            // Raised when the merged arguments do not fit the constructor's parameter types.
            throw new ClientCreationException("The Constructor was passed an invalid argument.", e);
        } catch (final InstantiationException e) {
            throw new ClientCreationException(msg + "' is not instantiable.", e);
        } catch (final IllegalAccessException e) {
            throw new ClientCreationException("The Constructor is not accessible.", e);
        } catch (final InvocationTargetException e) {
            // The exception thrown by the client constructor itself is kept as the cause of the
            // wrapped exception.
            throw new ClientCreationException("The Constructor threw an Exception on invocation.", e);
        } catch (final ExceptionInInitializerError e) {
            // Raised by Class.forName when the client class's static initialisation fails.
            throw new ClientCreationException(msg + " failed to initialise.", e);
        }
    }

    /**
     * Gets the current User Name.
     * 
     * @return The current User Name.
     */
    private static final String getCurrentUsername() {
        String currentUsername = null;
        final String javaUsername = SystemUtils.USER_NAME;
        final String systemUsername = getSystemUser();
        if (logger.isDebugEnabled()) {
            logger.debug("getCurrentUsername(): Java Username  = {}", javaUsername);
            logger.debug("getCurrentUsername(): System Username= {}", systemUsername);
        }
        // A null system user name also triggers this warning. A mismatch is only logged and never
        // rejects the call.
        if (!javaUsername.equals(systemUsername)) {
            logger.warn("Detected a mismatch between the Java Username, '{}', and the System Username, '{}'",
                    javaUsername, systemUsername);
        }
        // The OS-reported user is preferred. The Java property is used only when no system user
        // could be determined.
        if (systemUsername != null) {
            currentUsername = systemUsername;
        } else {
            currentUsername = javaUsername;
        }
        return currentUsername;
    }

    /**
     * Gets the current Host Name.
     * 
     * @return The current Host Name.
     */
    private static final String getCurrentHostname() {
        String hostname = null;
        try {
            final InetAddress localhost = InetAddress.getLocalHost();
            hostname = localhost.getHostName();
            logger.debug("getCurrentHostname(): Hostname= '{}'", hostname);
            return hostname;
        } catch (final UnknownHostException e) {
            // An unresolvable local host aborts client creation rather than skipping the host
            // check.
            throw new ClientCreationException("Failed to determine the effective Host Name.", e);
        }
    }

    /**
     * Gets the current Canonical Host Name.
     * 
     * @return The current Canonical Host Name.
     */
    private static final String getCurrentCanonicalHostname() {
        String hostname = null;
        try {
            final InetAddress localhost = InetAddress.getLocalHost();
            hostname = localhost.getCanonicalHostName();
            logger.debug("getCurrentCanonicalHostname(): Canonical Hostname= '{}'", hostname);
            return hostname;
        } catch (final UnknownHostException e) {
            // An unresolvable local host aborts client creation here as well.
            throw new ClientCreationException("Failed to determine the effective Host Name.", e);
        }
    }

    /**
     * Gets the System level User Name associated with the JVM.
     * 
     * @return The System level User Name associated with the JVM.
     */
    private static final String getSystemUser() {
        String systemUser = null;
        final String systemOS = SystemUtils.OS_NAME.toLowerCase();
        // The OS name is matched by lower-cased prefix, and each family uses its own id path or
        // shell. Any unrecognised OS falls through to the generic "id" branch.
        if (systemOS.startsWith("linux") || systemOS.startsWith("mac") || systemOS.startsWith("aix")) {
            final String[] command = { "ksh", "-c", "/usr/bin/id -un" };
            systemUser = invokeAsSubProcess(command);
        } else if (systemOS.startsWith("sunos")) {
            final String[] command = { "ksh", "-c", "/usr/xpg4/bin/id -un" };
            systemUser = invokeAsSubProcess(command);
        } else if (systemOS.startsWith("windows")) {
            // %USERNAME% is expanded by cmd.exe, not by Java.
            final String[] command = { "cmd.exe", "/C", "echo %USERNAME%" };
            systemUser = invokeAsSubProcess(command);
        } else {
            String[] command = { "sh", "-c", "id" };
            systemUser = invokeAsSubProcess(command);
            if (systemUser != null && systemUser.indexOf(')') > systemUser.indexOf('(')) {
                // Keeps the text between the first "(" and the first ")" of the id output. For
                // example, "uid=1001(appuser) gid=1001(grp)" gives "appuser".
                systemUser = systemUser.substring(systemUser.indexOf('(') + 1, systemUser.indexOf(')'));
            } else {
                // If "id" produced no name, cmd.exe is tried as a last resort. The result stays
                // null if that also fails.
                command = new String[] { "cmd.exe", "/C", "echo %USERNAME%" };
                systemUser = invokeAsSubProcess(command);
            }
        }
        if (systemUser == null) {
            logger.warn("Failed to determine the effective System Username for OS: " + SystemUtils.OS_NAME);
        }
        return systemUser;
    }

    /**
     * Invokes the given command as a Sub-Process
     * 
     * @param command The command to invoke.
     * @return A Multi-Line String representing the STDOUT output stream for the command (STDERR output is logged), or
     *         {@code null} if the invocation failed.
     */
    private static String invokeAsSubProcess(final String[] command) {
        logger.debug("invokeAsSubProcess(): Command= {}", Arrays.asList(command));
        BufferedReader output = null;
        BufferedReader error = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            final StringBuilder buf = new StringBuilder(1024);
            String line = null;
            boolean firstLine = true;
            // Lines are joined with the platform line separator and no trailing separator is
            // added. A command with no output returns an empty string, not null.
            while ((line = output.readLine()) != null) {
                if (firstLine) {
                    buf.append(line);
                    firstLine = false;
                } else {
                    buf.append(SystemUtils.LINE_SEPARATOR).append(line);
                }
            }
            // stdout is read to the end before stderr is read.
            final String found = buf.toString();
            buf.setLength(0);
            firstLine = true;
            while ((line = error.readLine()) != null) {
                if (firstLine) {
                    buf.append(line);
                    firstLine = false;
                } else {
                    buf.append(SystemUtils.LINE_SEPARATOR).append(line);
                }
            }
            if (buf.length() > 0) {
                logger.warn("Encountered an invoking a sub-process: " + buf.toString());
            }
            // Non-empty stderr output is only logged; the stdout text is still returned.
            return found;
        } catch (final Exception e) {
            // Any failure while starting the process or reading from it yields null, which callers
            // treat as "unknown".
            logger.warn("Failed invoking the sub-process: " + Arrays.asList(command), e);
            return null;
        } finally {
            try {
                if (process != null) {
                    // The process is waited for only after both streams have been read. The
                    // readers are closed afterwards even if the wait is interrupted.
                    process.waitFor();
                }
            } catch (final InterruptedException e) {
                logger.warn("The 'Wait For' sub-process completion has been interrupted.", e);
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (final IOException e) {
                    logger.warn("Failed to close the Sub-Process Output Stream. ", e);
                }
                try {
                    if (error != null) {
                        error.close();
                    }
                } catch (final IOException e) {
                    logger.warn("Failed to close the Sub-Process Error Stream. ", e);
                }
            }
        }
    }
}
