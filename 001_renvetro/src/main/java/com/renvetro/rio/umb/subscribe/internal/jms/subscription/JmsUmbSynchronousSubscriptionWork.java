package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.UmbMessageHandler;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;
import com.renvetro.rio.umb.subscribe.exception.UmbSubscriptionException;
import com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter;
import com.renvetro.rio.umb.subscribe.payload.BatchPayload;
import com.renvetro.rio.umb.subscribe.payload.IndividualPayload;
import com.renvetro.rio.umb.subscribe.payload.PayloadType;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used by the internal pulling JMS UMB Subscription.
 * 
 * @param <T>
 *            the UMB Payload type
 */
public final class JmsUmbSynchronousSubscriptionWork<T> implements Runnable, UmbLifecycle
{

    /**
     * This is the upper bound in ms on each wait in commitPayload before it rechecks whether the
     * payload has left the queue.
     */
    private static final int COMMIT_TIMEOUT = 1000;

    private static final Logger logger = LoggerFactory.getLogger(JmsUmbSynchronousSubscriptionWork.class);

    /**
     * The receive timeout is 60 * 1000 = 60000 ms. Queued commits are drained only between
     * receives, so with no traffic a commit can wait up to about a minute to be taken.
     */
    private static final Long DEFAULT_RECEIVE_WAIT_INTERVAL_MS = 60 * 1000L;

    /** The Identification for this work. */
    private final String workId;
    /** The Destination for this work. */
    private final Destination destination;
    /** The Session for this work. */
    private final Session session;
    /** The UMB Message Handler being used by this work. */
    private final UmbMessageHandler<T> messageHandler;
    /** The Message Consumer created for this work. */
    private final MessageConsumer messageConsumer;

    /** The JMS Message Converter for the underneath JMS Message Provider. */
    private final JmsMessageConverter<T> messageConverter;
    /** The latch used to indicate this work has started and the worker {@link Thread} to begin. */
    private final CountDownLatch startLatch;
    /** The latch used to indicate this work has stopped and the worker {@link Thread} to quit. */
    private final CountDownLatch stopLatch;
    /** The type of UMB Payload this work will deliver to the user's {@link UmbMessageHandler}. */
    private final PayloadType payloadType;
    /** The JMS Subscription statistics. */
    private final SubscriptionStatistics statistics;

    /** The Exception that occurred during shutdown. */
    private UmbSubscriptionException shutdownException;
    /** Flag to signal that the work has been stopped. */
    private final AtomicBoolean doShutdown = new AtomicBoolean(false);

    /** The {@link Thread} the work is running on. */
    private Thread worker;

    /** The Lifecycle state of this work. */
    private UmbLifecycle.State state = UmbLifecycle.State.UNINITIALISED;

    /** Payloads waiting to be committed by the worker {@link Thread}. */
    private final Queue<Payload<T>> toCommitPayloadQueue;

    /**
     * @param id
     *            the Identification for this work
     * @param destination
     *            the associated Destination for this work
     * @param session
     *            the associated Session for this work
     * @param msgHandler
     *            the UMB Message Handler being used by this work
     * @param msgConsumer
     *            the Message Consumer created for this work
     * @param converter
     *            the JMS Message Converter for the underneath JMS Message Provider
     * @param statistics
     *            the JMS Subscription statistics tracker
     * @param startLatch
     *            the latch used to indicate this subscription has started
     * @param stopLatch
     *            the latch used to indicate this subscription has stopped
     * @param payloadType
     *            the type of UMB Payload this work will deliver to the user's Subscription Listener
     */
    JmsUmbSynchronousSubscriptionWork(String id, Destination destination, Session session,
            UmbMessageHandler<T> msgHandler, MessageConsumer msgConsumer,
            JmsMessageConverter<T> converter, SubscriptionStatistics statistics, CountDownLatch startLatch,
            CountDownLatch stopLatch, PayloadType payloadType)
    {
        this.workId = id;
        this.destination = destination;
        this.session = session;
        this.messageHandler = msgHandler;
        this.messageConsumer = msgConsumer;
        this.messageConverter = converter;
        this.startLatch = startLatch;
        this.stopLatch = stopLatch;

        this.statistics = statistics;
        this.payloadType = payloadType;

        this.shutdownException = null;
        // A concurrent queue is used because commitPayload offers from caller threads while only
        // the worker thread polls.
        toCommitPayloadQueue = new ConcurrentLinkedQueue<Payload<T>>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // The thread running this work is recorded so it can be reached through getWorker.
        this.worker = Thread.currentThread();

        // run counts down and then awaits, so it blocks until every other party sharing the start
        // latch has also counted down.
        this.startLatch.countDown();
        try
        {
            this.startLatch.await();
            this.statistics.setStartTimeMs(System.currentTimeMillis());

            logger.info("Starting the Subscription for {}", this.workId);
            // A shutdown that came first keeps its state.
            if (!this.doShutdown.get())
            {
                this.state = State.RUNNING;
            }

            Message jmsMsg = null;
            // Either a shutdown request or a thread interrupt ends the loop. Both are checked only
            // once per receive cycle.
            while (!this.doShutdown.get() && !Thread.currentThread().isInterrupted())
            {
                // Commits run here on the worker thread because a JMS Session and its consumer may
                // be used by only one thread at a time.
                while (!toCommitPayloadQueue.isEmpty())
                {
                    Payload<T> toCommitPayload = toCommitPayloadQueue.poll();
                    // poll returns null once the queue is empty, hence the check.
                    if (toCommitPayload != null)
                    {
                        // The commit runs under the payload monitor so that notifyAll below can
                        // wake the thread waiting in commitPayload.
                        synchronized (toCommitPayload)
                        {
                            // Payloads that are neither batch nor individual are not committed,
                            // but their waiter is still woken.
                            if (toCommitPayload instanceof BatchPayload)
                            {
                                ((BatchPayload) toCommitPayload).commitAll();
                            }
                            else if (toCommitPayload instanceof IndividualPayload)
                            {
                                ((IndividualPayload) toCommitPayload).commit();
                            }

                            toCommitPayload.notifyAll();
                        }

                    }
                }

                try
                {
                    logger.trace("run(): {} is about to wait {}ms for a Message.", this.workId,
                            DEFAULT_RECEIVE_WAIT_INTERVAL_MS);
                    // Under JMS, receive returns null on timeout or after the consumer is closed
                    // by shutdown.
                    jmsMsg = this.messageConsumer.receive(DEFAULT_RECEIVE_WAIT_INTERVAL_MS);
                }
                catch (JMSException e)
                {
                    jmsMsg = null;
                    // Closing the consumer in shutdown can make receive throw. doShutdown is set
                    // before the close, so that case is only logged as a warning.
                    if (!doShutdown.get())
                    {
                        logger.error("Failed attempting to receive a JMS Message for {}.", this.workId, e);
                        this.messageHandler.onConnectionError(e);
                    }
                    else
                    {
                        logger.warn("Received the following closing the Message Consumer, {}.", this.workId, e);
                    }
                }

                // receive returns null when the wait times out
                if (jmsMsg != null)
                {
                    this.statistics.incrementReceived();

                    logger.trace("run(): {} got JMS Message= {}", this.workId, jmsMsg);
                    T payload = null;
                    try
                    {
                        payload = this.messageConverter.convert(jmsMsg);
                        logger.trace("run(): {} converted to payload= {}", this.workId, payload);
                    }
                    catch (MessageConversionException e)
                    {
                        logger.error("{} failed to convert the JMS Message to UMB Payload= " + jmsMsg,
                                this.workId, e);
                        this.messageHandler.onConnectionError(e);
                        continue;
                    }

                    try
                    {
                        this.messageHandler.onPayload(payload);
                        logger.trace("run(): {} processed the payload.", this.workId);
                    }
                    catch (RuntimeException e)
                    {
                        logger.error("{} failed to process the UMB Payload for= " + jmsMsg, this.workId, e);
                        try
                        {
                            this.messageHandler.onApplicationError(payload, e);
                        }
                        catch (RuntimeException re)
                        {
                            logger.error("{} failed to handle the Application Error for= " + jmsMsg, this.workId,
                                    re);
                        }
                    }

                    // Only NORMAL and AUTO payloads are counted here, as one commit of one payload
                    // for each message.
                    if ((payloadType == PayloadType.NORMAL) || (payloadType == PayloadType.AUTO))
                    {
                        statistics.incrementCommitCount();
                        statistics.incrementCommittedPayloadCount(1);
                    }
                }

            }

            try
            {
                // The Session is closed after the loop ends, on the worker thread that used it.
                this.session.close();
                logger.debug("stop(): {} has closed the Subscription Session.", this.workId);
            }
            catch (JMSException e)
            {
                logger.warn("{} got an error closing the Subscription Session.", this.workId, e);
            }
            // shutdown also counts this latch down, so one stop can lower it twice.
            this.stopLatch.countDown();
            this.statistics.setStopTimeMs(System.currentTimeMillis());
        }
        catch (Exception e)
        {
            // An interrupt while awaiting the start latch also lands here.
            logger.error("{} got an unexpected error while processing a subscription.", this.workId, e);
        }
        finally
        {
            logger.info("The Subscription for {} has completed.", this.workId);
        }

    }

    /**
     * @return the associated Destination for this work
     */
    final Destination getDestination()
    {
        return destination;
    }

    /**
     * @return the associated Session for this work
     */
    final Session getSession()
    {
        return session;
    }

    /**
     * @return the UMB Message Handler being used by this work
     */
    final UmbMessageHandler<T> getMessageHandler()
    {
        return messageHandler;
    }

    /**
     * @return the Message Consumer created for this work
     */
    final MessageConsumer getMessageConsumer()
    {
        return messageConsumer;
    }

    /**
     * @return the {@link Thread} the work is running on
     */
    final Thread getWorker()
    {
        return worker;
    }

    /**
     * @param worker
     *            the {@link Thread} the work is running on
     */
    final void setWorker(Thread worker)
    {
        this.worker = worker;
    }

    @Override
    public final void initialise()
    {
        // This only moves the state. The loop starts when run is invoked on a thread.
        this.state = UmbLifecycle.State.INITIALISED;
    }

    /**
     * Queues the payload for commit by the worker {@link Thread} and waits until it has been taken.
     * 
     * @param payload
     *            the payload to commit
     */
    public void commitPayload(Payload<T> payload)
    {
        // The caller holds the payload monitor while queuing, and wait releases it so the worker
        // can lock it to commit.
        synchronized (payload)
        {
            toCommitPayloadQueue.offer(payload);
            // This loops until the worker has polled the payload off the queue, or the work is
            // shut down and no worker will. The 1000 ms timed wait rechecks even if a notify is missed.
            while (toCommitPayloadQueue.contains(payload) && !doShutdown.get())
            {
                try
                {
                    payload.wait(COMMIT_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the wait and is restored, so the caller can be cancelled.
                    logger.info("commitPayload(): {} has entered unexpected InterruptedException.", this.workId,
                            e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public final void shutdown()
    {
        // compareAndSet lets only the first call close the consumer and count down the stop latch.
        // Later calls do nothing.
        if (doShutdown.compareAndSet(false, true))
        {
            logger.info("{} has been notified to stop Subscription.", this.workId);
            this.state = UmbLifecycle.State.STOPPING;
            try
            {
                // Under JMS, closing the consumer makes a worker blocked in receive return, so the
                // loop sees doShutdown within one cycle.
                this.messageConsumer.close();
                logger.debug("stop(): {} has closed the Message Consumer.", this.workId);
            }
            catch (JMSException e)
            {
                logger.warn("{} got an error closing the Message Consumer on shutdown.", this.workId, e);
                this.shutdownException = new UmbSubscriptionException(this.workId
                        + " got an error closing the Message Consumer on shutdown.", e);
            }
            finally
            {
                this.state = UmbLifecycle.State.SHUTDOWN;
                // This runs even when close fails, so threads waiting on the stop latch are
                // released.
                this.stopLatch.countDown();
            }

        }

    }

    /**
     * Exception occurred during shutdown.
     * 
     * @return the {@link UmbSubscriptionException} with any underlying {@link Exception}
     */
    UmbSubscriptionException getShutdownException()
    {
        return this.shutdownException;
    }

    @Override
    public State getState()
    {
        return state;
    }

}
