package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;

/**
 * Represents an internally viewable UMB Subscription for JMS implementation.
 * <p>
 * Used when having more than one destination on the single JMS Connection.
 */
public interface ViewableJmsUmbSubscription
{

    /**
     * @return the Connection Factory for the underneath JMS Message Provider
     */
    ConnectionFactory getConnectionFactory();

    /**
     * @return the username that was used for authentication by the Connection
     */
    String getUsername();

    /**
     * @return the password that was used for authentication by the Connection
     */
    String getPassword();

    /**
     * @return the acknowledge mode that this Connection is using
     * @see javax.jms.Session#getAcknowledgeMode()
     */
    int getAcknowledgementMode();

    /**
     * @return the transacted flag of the Session created with this Connection
     */
    boolean isTransacted();

    /**
     * @return the underneath JMS Message Provider
     */
    Connection getConnection();

}
