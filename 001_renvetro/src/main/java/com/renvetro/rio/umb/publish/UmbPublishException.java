/*
 * Unchecked UmbException for a payload that could not be published. Its four constructors pass a
 * message, a cause or both straight to the base class.
 */
package com.renvetro.rio.umb.publish;

import com.renvetro.rio.umb.exception.UmbException;

/**
 * A payload could not be published.
 */
public class UmbPublishException extends UmbException {

    private static final long serialVersionUID = 1L;

    public UmbPublishException() {
        super();
    }

    public UmbPublishException(String message) {
        super(message);
    }

    public UmbPublishException(String message, Throwable cause) {
        super(message, cause);
    }

    public UmbPublishException(Throwable cause) {
        super(cause);
    }
}
