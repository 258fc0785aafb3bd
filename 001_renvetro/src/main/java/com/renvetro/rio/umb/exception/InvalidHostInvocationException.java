package com.renvetro.rio.umb.exception;

/**
 * The UMB client was created on a host its registration does not allow.
 */
public class InvalidHostInvocationException extends ClientCreationException {

    private static final long serialVersionUID = 1L;

    public InvalidHostInvocationException(String message) {
        super(message);
    }
}
