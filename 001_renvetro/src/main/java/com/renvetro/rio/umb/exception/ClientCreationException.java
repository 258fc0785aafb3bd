/*
 * Unchecked UmbException for a client that could not be created, carrying a message and optionally
 * its cause.
 */
package com.renvetro.rio.umb.exception;

/**
 * A UMB client could not be created.
 */
public class ClientCreationException extends UmbException {

    private static final long serialVersionUID = 1L;

    public ClientCreationException(String message) {
        super(message);
    }

    public ClientCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
