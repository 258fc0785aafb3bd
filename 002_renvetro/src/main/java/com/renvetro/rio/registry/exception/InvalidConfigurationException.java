package com.renvetro.rio.registry.exception;

import com.renvetro.rio.registry.RegistryServiceException;

/**
 * The registry configuration was found but a required value is missing or wrong.
 */
public class InvalidConfigurationException extends RegistryServiceException {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
