package com.renvetro.rio.umb.exception;

/**
 * Base of the UMB client's exceptions. Unchecked, so callers need not declare it.
 */
public class UmbException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UmbException() {
        super();
    }

    public UmbException(String message) {
        super(message);
    }

    public UmbException(String message, Throwable cause) {
        super(message, cause);
    }

    public UmbException(Throwable cause) {
        super(cause);
    }
}
