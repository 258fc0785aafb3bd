package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import com.renvetro.rio.umb.lifecycle.UmbLifecycle;
import com.renvetro.rio.umb.subscribe.UmbMessageHandler;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;
import com.renvetro.rio.umb.subscribe.exception.UmbSubscriptionException;
import com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter;
import com.renvetro.rio.umb.subscribe.payload.PayloadType;

import java.util.concurrent.CountDownLatch;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UMB {@link MessageListener} for JMS implementation.
 * <p>
 * The {@link MessageListener#onMessage(Message)} is invoked by Session thread.
 * Care needs to be taken with thread usage to not block Session thread of another Consumer.
 * 
 * @param <T>
 *            the UMB Payload type.
 */
class JmsUmbAsynchronousSubscriptionWork<T> implements MessageListener, UmbLifecycle
{
    /**
     * onMessage is called on the provider's Session thread. Every exception from the handler is
     * caught, so that thread is never blocked or broken by this work.
     */
    private final static Logger logger = LoggerFactory.getLogger(JmsUmbAsynchronousSubscriptionWork.class);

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
    /** The JMS Subscription statistics. */
    private final SubscriptionStatistics statistics;
    /** The latch used to indicate this listener has started. */
    private final CountDownLatch startLatch;
    /** The latch used to indicate this listener has stopped. */
    private final CountDownLatch stopLatch;
    /** The type of UMB Payload this work will deliver to the user's {@link UmbMessageHandler}. */
    private final PayloadType payloadType;

    /** The Exception that occurred during shutdown. */
    private UmbSubscriptionException shutdownException;
    /** The Lifecycle state of this work. */
    private State state = State.UNINITIALISED;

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
    protected JmsUmbAsynchronousSubscriptionWork(String id, Destination destination, Session session,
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
        this.statistics = statistics;
        this.startLatch = startLatch;
        this.stopLatch = stopLatch;
        this.payloadType = payloadType;

        // This stays null unless closing the consumer fails during shutdown.
        this.shutdownException = null;
    }

    @Override
    public void onMessage(Message jmsMsg)
    {
        // A message is counted before conversion, so one that fails to convert still adds to the
        // received total.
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
            logger.error("{} failed to convert the JMS Message to UMB Payload= " + jmsMsg, this.workId, e);
            // A conversion failure goes to the handler as a connection error, instead of the
            // payload. It does not propagate back to the provider.
            this.messageHandler.onConnectionError(e);
            return;
        }
        try
        {
            this.messageHandler.onPayload(payload);
            logger.trace("run(): {} processed the payload.", this.workId);
        }
        catch (RuntimeException e)
        {
            // Handler exceptions are caught here so that none escapes onMessage into the Session
            // thread that delivers the message.
            logger.error("{} failed to process the UMB Payload for= " + jmsMsg, this.workId, e);
            try
            {
                this.messageHandler.onApplicationError(payload, e);
            }
            catch (RuntimeException re)
            {
                // If the error callback itself fails, the failure is only logged, so onMessage
                // still throws nothing.
                logger.error("{} failed to handle the Application Error for= " + jmsMsg, this.workId, re);
            }
        }

        // Only NORMAL and AUTO payloads are counted here, as one commit of one payload for each
        // message.
        if (payloadType == PayloadType.NORMAL || payloadType == PayloadType.AUTO)
        {
            statistics.incrementCommitCount();
            statistics.incrementCommittedPayloadCount(1);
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

    @Override
    public final void initialise()
    {
        try
        {
            // The start latch is counted down before the listener is attached, so threads waiting
            // on it may resume before delivery begins.
            this.startLatch.countDown();
            // From here the provider calls onMessage on its Session thread. No thread of this
            // class pulls messages.
            this.messageConsumer.setMessageListener(this);
        }
        catch (JMSException e)
        {
            logger.error("{} got an unexpected error while setting listener to Message Consumer.", this.workId, e);
            // A failure to attach the listener is reported to the handler, and the state still
            // moves to INITIALISED below.
            this.messageHandler.onConnectionError(e);
        }

        this.state = State.INITIALISED;
    }

    @Override
    public final void shutdown()
    {
        logger.info("{} has been notified to stop Subscription.", this.workId);
        this.state = State.STOPPING;
        try
        {
            // Under JMS, close blocks until an onMessage call in progress returns. After that, no
            // further deliveries are made. The Session itself is not closed here.
            this.messageConsumer.close();
            logger.debug("stop(): {} has closed the Message Consumer.", this.workId);
        }
        catch (JMSException e)
        {
            logger.error("{} got an error closing the Message Consumer on shutdown.", this.workId, e);
            // The error is kept for getShutdownException instead of being thrown, so callers of
            // shutdown never see it raised.
            this.shutdownException = new UmbSubscriptionException(this.workId
                    + " got an error closing the Message Consumer on shutdown.", e);
        }
        finally
        {
            // This runs even when close fails, so threads waiting on the stop latch are always
            // released.
            this.state = State.SHUTDOWN;
            this.stopLatch.countDown();
        }
    }

    /**
     * Exception occurred during shutdown.
     * 
     * @return the {@link UmbSubscriptionException} with any underlying {@link Exception}
     */
    UmbSubscriptionException getShutdownException()
    {
        return shutdownException;
    }

    @Override
    public State getState()
    {
        return state;
    }

}
