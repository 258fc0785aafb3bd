package com.renvetro.rio.umb.exception;

/**
 * A UMB client's configuration is missing a value or holds a wrong one.
 */
public class ConfigurationException extends UmbException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
