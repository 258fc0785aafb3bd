package com.renvetro.rio.umb.subscribe.exception;

/**
 * A UmbSubscriptionException for payload commit failures. Code that catches
 * UmbSubscriptionException also receives this one.
 */
public class UmbPayloadCommitException extends UmbSubscriptionException
{
    private static final long serialVersionUID = 1L;

    /**
     * 
     * Default constructor.
     * 
     */
    public UmbPayloadCommitException() {
    	super();
    }

    /**
     * Creates a new exception with the specified message and cause.
     * 
     * @param message
     * @param cause
     */
    public UmbPayloadCommitException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Creates a new exception with the specified message.
     * 
     * @param message
     */
    public UmbPayloadCommitException( String message )
    {
        super( message );
    }

    /**
     * Creates a new exception from the specified cause.
     * 
     * @param cause
     */
    public UmbPayloadCommitException( Throwable cause )
    {
        super( cause );
    }

}
