package com.renvetro.rio.registry.exception;

import com.renvetro.rio.registry.RegistryServiceException;

/**
 * No configuration could be found: neither a registry properties file on the classpath nor a
 * local backup.
 */
public class ConfigurationNotFoundException extends RegistryServiceException {

    private static final long serialVersionUID = 1L;

    public ConfigurationNotFoundException(String message) {
        super(message);
    }
}
