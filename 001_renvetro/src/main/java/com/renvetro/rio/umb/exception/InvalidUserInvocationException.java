package com.renvetro.rio.umb.exception;

/**
 * The UMB client was created by a user its registration does not allow.
 */
public class InvalidUserInvocationException extends ClientCreationException {

    private static final long serialVersionUID = 1L;

    public InvalidUserInvocationException(String message) {
        super(message);
    }
}
