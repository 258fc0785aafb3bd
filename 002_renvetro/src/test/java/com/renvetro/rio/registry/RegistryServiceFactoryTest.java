/*
 * Checks how RegistryServiceFactory chooses and builds a registry client from the environment's
 * properties file and the connectivity system property. Each test gets a fresh temporary backup
 * folder. The property is cleared after every test so that an HTTP choice does not carry over into
 * the next one.
 */
package com.renvetro.rio.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvetro.rio.registry.exception.ConfigurationNotFoundException;
import com.renvetro.rio.registry.exception.InvalidConfigurationException;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.registry.internal.http.HttpClientRegistryService;
import com.renvetro.rio.registry.internal.ws.WebServiceClientRegistryService;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test classpath holds rio_registry-UAT.properties (no class name) and
 * rio_registry-PRD.NAM.properties (a class that does not exist); other environments read the
 * main rio_registry.properties; COB reads rio_registry-COB.properties, whose URL has no server.
 */
class RegistryServiceFactoryTest {

    private static final String CONNECTIVITY = "rio.registry.service.client.connectivity";

    @TempDir
    File backup;

    @AfterEach
    void clearConnectivity() {
        System.clearProperty(CONNECTIVITY);
    }

    @Test
    void createsTheSelectedClientOnce() {
        // With the connectivity property unset, DEV yields the web service client, and a second
        // create on the same factory returns that same instance. A new factory built after the
        // property is set to HTTP gives the HTTP client instead.
        final RegistryServiceFactory factory = new RegistryServiceFactory(Environment.DEV, Region.NAM, backup);
        final RegistryService service = factory.create();
        assertInstanceOf(WebServiceClientRegistryService.class, service);
        assertSame(service, factory.create());

        System.setProperty(CONNECTIVITY, "HTTP");
        assertInstanceOf(HttpClientRegistryService.class, new RegistryServiceFactory(Environment.DEV, Region.NAM, backup).create());
    }

    @Test
    void refusesAnInvalidOrMissingConfiguration() {
        // UAT's properties file names no class, which produces this exact message. PRD.NAM names a
        // class that does not exist, and that is also reported as an invalid configuration.
        assertEquals("The Registry Service Implementation Class Name is null.", assertThrows(InvalidConfigurationException.class,
                () -> new RegistryServiceFactory(Environment.UAT, Region.EMEA, backup).create()).getMessage());
        assertThrows(InvalidConfigurationException.class,
                () -> new RegistryServiceFactory(Environment.PRD, Region.NAM, backup).create());
        // Off-line with no local backup: the client's configuration cannot be found.
        final RegistryService offline = new RegistryServiceFactory(Environment.COB, Region.APAC, backup).create();
        // COB still builds a client. Its start then finds no configuration for the key, and the
        // empty backup folder holds none either.
        assertThrows(ConfigurationNotFoundException.class, () -> offline.start(Environment.COB, "no.such.key", "details"));
    }
}
