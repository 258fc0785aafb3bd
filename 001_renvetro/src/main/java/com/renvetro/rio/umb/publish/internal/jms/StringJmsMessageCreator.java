package com.renvetro.rio.umb.publish.internal.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Creates a JMS Message from a string.
 */
class StringJmsMessageCreator implements JmsMessageCreator<String> {
    /**
     * {@inheritDoc}
     *
     * @param session The JMS session.
     * @param payload The payload to convert to a JMS Message. It must not be <code>null</code> or empty.
     * @return The JMS Message representing the payload with no body properties or header entries.
     * @throws JMSException if the JMS provider fails to create a Message due to some internal error.
     */
    @Override
    public final Message createJmsMessage(final Session session, final String payload, final Map<String, String> metaData) throws JMSException {
        // Validation runs before the session is used, so an invalid payload creates no message.
        // The metadata map is ignored and the message carries only the text body.
        if (payload == null) {
            throw new IllegalArgumentException("Cannot create a JMS Message for a null payload.");
        }
        if (payload.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a JMS Message for an empty payload.");
        }
        return session.createTextMessage(payload);
    }
}
