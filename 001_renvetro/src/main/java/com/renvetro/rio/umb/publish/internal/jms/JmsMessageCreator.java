package com.renvetro.rio.umb.publish.internal.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * <p>The implementation must create a JMS Message out of the given data payload.</p>
 * <p>The implementation must be thread-safe.</p>
 * @param <T> - The data type of the data that has to be converted to a JMS Message.
 * @see javax.jms.Message
 */
interface JmsMessageCreator<T> {

    /**
     * <p>Given a data payload, create a JMS Message.</p>
     * <p>Do handle the metaData. It may be null.</p>
     * @param session - The thread-specific reference for a JMS Session.
     * @param payload - The data used to create the JMS Message.
     * @param metaData - The meta data associated with the data payload and associated JMS Message.
     * @return An instance of a JMS Message.
     * @throws JMSException - If such an error occurred while creating the JMS Message.
     * @see javax.jms.Message
     * @see javax.jms.JMSException
     */
    Message createJmsMessage(Session session, T payload, Map<String, String> metaData) throws JMSException;

}
