package com.renvetro.rio.umb.subscribe.exception;

/**
 * Signals that UmbMessageHandlerFactory.create could not build a handler. As a
 * UmbSubscriptionException, it is also caught by handlers for that type.
 */
public class MessageHandlerCreationException extends UmbSubscriptionException
{
    private static final long serialVersionUID = 1L;

    /**
     * 
     * Default constructor.
     * 
     */
    public MessageHandlerCreationException() {
    	super();
    }

    /**
     * Creates a new exception with the specified message and cause.
     * 
     * @param message
     * @param cause
     */
    public MessageHandlerCreationException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Creates a new exception with the specified message.
     * 
     * @param message
     */
    public MessageHandlerCreationException( String message )
    {
        super( message );
    }

    /**
     * Creates a new exception from the specified cause.
     * 
     * @param cause
     */
    public MessageHandlerCreationException( Throwable cause )
    {
        super( cause );
    }

}
