package com.renvetro.rio.umb.publish.internal.jms;

import com.renvetro.rio.umb.client.UmbErrorListener;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of an <strong>ExceptionListener</strong> to respond to JMS-level Connection failures, by delegating them to an UMB Error Listener.</p>
 * @see ExceptionListener
 */
final public class DelegatingExceptionListener implements ExceptionListener {
    private static final Logger logger = LoggerFactory.getLogger(DelegatingExceptionListener.class);

    private final UmbErrorListener umbListener;

    public DelegatingExceptionListener(UmbErrorListener umbListener) {
        // AbstractJmsUmbPublisher builds this only with a non-null error listener.
        this.umbListener = umbListener;
    }

    /**
     * <p>Passes the Connection Error to the UMB Error Listener; a RuntimeException thrown by the
     * Client Application is logged and ignored.</p>
     * @param exception - An instance of {@code JMSException}.
     */
    @Override
    public void onException(JMSException exception) {
        try {
            // Only RuntimeExceptions from the application listener are caught and logged; Errors
            // still propagate to the JMS provider's caller.
            umbListener.onConnectionError(exception);
        } catch (RuntimeException e) {
            logger.warn("Ignoring this Client Application failure while processing a Connection Error.", e);
        }
    }

}
