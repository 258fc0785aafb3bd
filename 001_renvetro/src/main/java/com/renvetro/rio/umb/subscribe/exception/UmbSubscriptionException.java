package com.renvetro.rio.umb.subscribe.exception;

import com.renvetro.rio.umb.exception.UmbException;

/**
 * Common base of the subscription exceptions here. Catching it covers
 * MessageHandlerCreationException, UmbPayloadCommitException and what start() declares.
 */
public class UmbSubscriptionException extends UmbException
{
    private static final long serialVersionUID = 1L;

    /**
     * 
     * Default constructor.
     * 
     */
    public UmbSubscriptionException() {
    	super();
    }

    /**
     * Creates a new exception with the specified message and cause.
     * 
     * @param message
     * @param cause
     */
    public UmbSubscriptionException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Creates a new exception with the specified message.
     * 
     * @param message
     */
    public UmbSubscriptionException( String message )
    {
        super( message );
    }

    /**
     * Creates a new exception from the specified cause.
     * 
     * @param cause
     */
    public UmbSubscriptionException( Throwable cause )
    {
        super( cause );
    }

}
