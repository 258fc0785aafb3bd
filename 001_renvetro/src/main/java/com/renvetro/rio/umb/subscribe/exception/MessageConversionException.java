package com.renvetro.rio.umb.subscribe.exception;

/**
 * A received message could not be converted into a payload.
 */
public class MessageConversionException extends UmbSubscriptionException {

    private static final long serialVersionUID = 1L;

    public MessageConversionException(String message) {
        super(message);
    }

    public MessageConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
