/*
 * Base for clients that keep a registry service informed about themselves. The constructor checks
 * and stores the registry service, environment and configuration, and reads the client key from
 * the configuration. doInitialise adds the client to a JVM-wide auto-shutdown hook and schedules a
 * heartbeat task and a statistics task on a daemon timer that is created when first needed.
 * doShutdown cancels both tasks, sends one final statistics report, cancels the timer, removes the
 * client from the hook's set and asks the registry service to stop the client key. The hook and
 * its client set are static, shared by all instances and guarded by static synchronized methods.
 */
package com.renvetro.rio.umb.client;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.lifecycle.internal.AbstractUmbLifecycle;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUmbClient extends AbstractUmbLifecycle implements UmbClient {

    /**
     * Built from the runtime class, so log lines carry the concrete subclass name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RegistryService registryService;
    private final Environment environment;
    private String name;
    private final String clientKey;
    private final Configuration configuration;

    /**
     * Each task is created once per instance, and Timer.schedule rejects a task that was already
     * scheduled or cancelled; the try blocks in doInitialise catch and log that rejection.
     */
    private final HeartBeatTask heartBeatTask;
    private final StatisticsCallbackTask statisticsTask;
    /**
     * Static and shared by every client in the JVM; only addShutdownClient and
     * removeShutdownClient read or change it, under the class lock.
     */
    private static AutoShutdownWork autoShutdownWork;
    private static Thread shutdownHook;
    /**
     * Stays null until getTimer first runs, so a client that is never initialised starts no timer
     * thread.
     */
    private Timer callbackTimer;


    protected AbstractUmbClient(final RegistryService registryService, final Environment environment,
                                final Configuration configuration) {
        super();

        if (registryService == null) {
            throw new IllegalArgumentException("The specified Registry Service is null.");
        }
        if (environment == null) {
            throw new IllegalArgumentException("The specified UMB Client Environment is null.");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("The specified UMB Client Configuration is null.");
        }
        // The configuration is marshalled to XML only when debug logging is on, and a marshalling
        // failure is logged instead of failing construction.
        if (logger.isDebugEnabled()) {
            try {
                final Writer w = new StringWriter();
                JAXB.marshal(configuration, w);
                logger.debug("<init>(): UMB Client Configuration: \n{}", w);
            } catch (final DataBindingException e) {
                logger.debug("Failed marshalling the Configuration= " + configuration, e);
            }
        }

        this.registryService = registryService;
        this.environment = environment;
        this.configuration = configuration;
        // This key identifies the client in every heartbeat, report and stop call sent to the
        // registry service.
        clientKey = configuration.getRegistryInfo().getClientKey();

        heartBeatTask = new HeartBeatTask();
        statisticsTask = new StatisticsCallbackTask();
    }


    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(final String name) {
        if ((name == null) || name.isEmpty()) {
            throw new IllegalArgumentException("The Client Name cannot be null or blank= " + name);
        }

        this.name = name;
    }

    protected final RegistryService getRegistryService() {
        return registryService;
    }

    protected final Environment getEnvironment() {
        return environment;
    }

    protected final Configuration getConfiguration() {
        return configuration;
    }

    /**
     * A null or empty result makes the statistics task skip the report for that tick.
     */
    protected abstract String getStatistics();

    /**
     * The default comes from a system property read once when the class loads; subclasses may
     * override this to use a different period.
     */
    protected Long getHeartBeatIntervalMs() {
        return HEARTBEAT_INTERVAL_MS;
    }

    protected Long getStatisticsCallbackIntervalMs() {
        return STATISTICS_INTERVAL_MS;
    }


    @Override
    protected UmbLifecycle.State doInitialise() {

        // Setup the autoShutdownWork.
        addShutdownClient(this);

        /*
         * Schedule the Heartbeat task.
         */
        try {
            // The first heartbeat runs after one full interval.
            getTimer().schedule(heartBeatTask, getHeartBeatIntervalMs(), getHeartBeatIntervalMs());
        } catch (Exception ex) {
            logger.debug("Failed to schedule Heart Beat Task for '{}'.", clientKey);
        }

        try {
            // The first stats report runs after one full interval.
            getTimer().schedule(statisticsTask, getStatisticsCallbackIntervalMs(), getStatisticsCallbackIntervalMs());
        } catch (Exception ex) {
            logger.debug("Failed to schedule Statistics Task for '{}'.", clientKey);
        }

        // INITIALISED is returned even when one or both tasks failed to schedule, because those
        // failures are only logged.
        return UmbLifecycle.State.INITIALISED;
    }

    @Override
    protected void doShutdown() {

        // Both tasks are cancelled first so the timer starts no further runs, which makes the
        // direct run below the final report.
        statisticsTask.cancel();
        heartBeatTask.cancel();
        // Report final stats before we stop.
        statisticsTask.run();
        // The timer's thread ends with the client.
        if (callbackTimer != null) {
            callbackTimer.cancel();
        }

        // If this was the last registered client, the JVM hook is unregistered as well.
        removeShutdownClient(this);

        try {
            // The registry is told to stop only after local cleanup is done, and any failure is
            // swallowed so shutdown always completes.
            getRegistryService().stop(environment, clientKey);
        } catch (Exception e) {
            logger.debug("Failed 'stopping' the UMB Client, '{}', on Shut Down.", clientKey, e);
            // Swallow any errors on shutdown.
        }
    }


    @Override
    protected void finalize()
            throws Throwable {
        super.finalize();

        // Only a RUNNING client is shut down when it is garbage-collected, so calling shutdown
        // explicitly first leaves nothing to do here.
        if (this.getState() == UmbLifecycle.State.RUNNING) {
            this.shutdown();
        }
    }

    /**
     * The first caller creates the shared work object and registers one hook thread; later callers
     * only add to the set. For example, clients A and B give one hook whose set holds A and then
     * B.
     */
    private static synchronized void addShutdownClient(final UmbClient client) {
        if (autoShutdownWork == null) {
            autoShutdownWork = new AutoShutdownWork();
        }

        autoShutdownWork.clients.add(client);

        if (shutdownHook == null) {
            shutdownHook = new Thread(autoShutdownWork, "UMB Client Auto Shutdown Hook");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    private static synchronized void removeShutdownClient(final UmbClient client) {
        if (autoShutdownWork != null) {
            autoShutdownWork.clients.remove(client);
            // The hook is not removed while it runs, which only happens at JVM exit.
            if ((shutdownHook != null) && autoShutdownWork.clients.isEmpty() && Thread.currentThread() != shutdownHook) {
                // Setting the field to null lets the next addShutdownClient register a fresh hook
                // thread, while the work object and its now-empty set are reused.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        }
    }

    /**
     * Synchronized so concurrent callers share a single timer; its daemon thread does not keep the
     * JVM alive.
     */
    private synchronized Timer getTimer() {
        if (callbackTimer == null) {
            // Starting the callback timer as a Daemon Thread.
            callbackTimer = new Timer("UMB Client Callback Timer", true);
        }

        return callbackTimer;
    }



    private static final class AutoShutdownWork implements Runnable {

        private static final Logger logger = LoggerFactory.getLogger(AutoShutdownWork.class);

        /**
         * A LinkedHashSet keeps registration order, which run reverses, and ignores a client added
         * twice.
         */
        final Set<UmbClient> clients = new LinkedHashSet<UmbClient>(2, 0.75f);

        @Override
        public void run() {
            // The snapshot is needed because client.shutdown() calls removeShutdownClient, which
            // changes the set during the loop. For example, with A registered before B, B is shut
            // down first and then A.
            final List<UmbClient> reversed = new ArrayList<>(clients);
            Collections.reverse(reversed);

            for (UmbClient client : reversed) {
                try {
                    client.shutdown();
                    logger.debug("run(): Auto-Shutdown UMB Client= {}", client);
                } catch (Exception e) {
                    logger.debug("Error performing the auto-shutdown of the UMB Client {}", client, e);
                    // Swallow any errors on shutdown.
                }
            }
        }
    }

    private final class HeartBeatTask extends TimerTask {

        private final Logger logger = LoggerFactory.getLogger(HeartBeatTask.class);

        @Override
        public void run() {
            try {
                // Exceptions are swallowed because an exception thrown from a TimerTask would end
                // the Timer's thread and stop every task scheduled on it.
                getRegistryService().heartbeat(getEnvironment(), clientKey);
                logger.debug("run(): Completed Heart Beat tick for= '{}'", clientKey);
            } catch (Exception e) {
                logger.debug("Failed performing a Heart Beat for '{}'.", clientKey);
                // Swallow the exception.
            }
        }
    }

    private final class StatisticsCallbackTask extends TimerTask {

        private final Logger logger = LoggerFactory.getLogger(StatisticsCallbackTask.class);

        @Override
        public void run() {
            try {
                final String statistics = getStatistics();
                if ((statistics != null) && !statistics.isEmpty()) {
                    getRegistryService().report(getEnvironment(), clientKey, statistics);
                    logger.debug("run(): Completed the Statistics Callback for= '{}'", clientKey);
                } else {
                    logger.debug("run(): Ignoring the empty Statistics for= '{}'", clientKey);
                }
            } catch (Exception e) {
                logger.debug("Failed performing a Statistics Callback for '{}'.", clientKey);
                // Swallow the exception.
            }
        }
    }

    protected static final String PROPERTY_HEARTBEAT_INTERVAL_MS = "rio.umb.client.callback.heartbeat.interval.ms";
    protected static final Long DEFAULT_HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L; // 15 minutes.
    /**
     * Long.getLong falls back to the default when the property is missing or not a number; for
     * example, setting the property to 60000 gives a one-minute period.
     */
    protected static final Long HEARTBEAT_INTERVAL_MS = Long
            .getLong(PROPERTY_HEARTBEAT_INTERVAL_MS, DEFAULT_HEARTBEAT_INTERVAL_MS);

    protected static final String PROPERTY_STATISTICS_INTERVAL_MS = "rio.umb.client.callback.statistics.interval.ms";
    protected static final Long DEFAULT_STATISTICS_INTERVAL_MS = 15 * 60 * 1000L; // 15 minutes.
    protected static final Long STATISTICS_INTERVAL_MS = Long
            .getLong(PROPERTY_STATISTICS_INTERVAL_MS, DEFAULT_STATISTICS_INTERVAL_MS);
}
