package com.renvetro.rio.registry.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.RegistryServiceFactory;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry client as the UMB client uses it, through RegistryServiceFactory, against the
 * stand-in with the shipped sample folder. rio_registry-DEV.NAM.properties lists a dead URL first.
 */
class RegistryClientTest {

    @TempDir
    File backup;

    private StubRegistryServer server;

    @AfterEach
    void stop() throws Exception {
        System.clearProperty("rio.registry.service.client.connectivity");
        if (server != null) {
            server.stop();
        }
    }

    private RegistryService create(final String connectivity) {
        System.setProperty("rio.registry.service.client.connectivity", connectivity);
        return new RegistryServiceFactory(Environment.DEV, Region.NAM, backup).create();
    }

    @ParameterizedTest
    @ValueSource(strings = {"webservice", "http"})
    void everyOperationReachesTheStandInPastADeadUrl(final String connectivity) throws Exception {
        server = new StubRegistryServer(18099, new File("registry"), null);
        final RegistryService service = create(connectivity);
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            final Configuration cfg = service.start(Environment.DEV, "umb.sample.publisher", "<details/>");
            assertEquals("umb.sample.publisher", cfg.getRegistryInfo().getClientKey());
            assertTrue(cfg.getConnectivityInfo().getTransportConfiguration().contains("umb.sample.topic"));
            assertEquals("umb.sample.subscriber",
                    service.getConfiguration(Environment.DEV, "umb.sample.subscriber").getRegistryInfo().getClientKey());
            service.heartbeat(Environment.DEV, "umb.sample.publisher");
            service.report(Environment.DEV, "umb.sample.publisher", "<stats>1 & 2</stats>");
            service.stop(Environment.DEV, "umb.sample.publisher");

            final XPathConfiguration fix = service.getSubscriberMapExtracter(Environment.DEV, "umb.sample.fix.subscriber");
            assertEquals("FIX", fix.getType());
            assertEquals("fix.repeating.groups", fix.getSpec());
            assertEquals(1, fix.getEntities().size());
        } finally {
            System.setOut(out);
        }
        final String log = printed.toString();
        assertTrue(log.contains("start DEV umb.sample.publisher\n<details/>"), log);
        assertTrue(log.contains("heartbeat DEV umb.sample.publisher"), log);
        assertTrue(log.contains("report DEV umb.sample.publisher\n<stats>1 & 2</stats>"), log);
        assertTrue(log.contains("stop DEV umb.sample.publisher"), log);

        final RegistryServiceException e = assertThrows(RegistryServiceException.class,
                () -> service.start(Environment.DEV, "no.such.key", "<details/>"));
        assertTrue(String.valueOf(e.getCause().getMessage()).contains("No configuration is registered for DEV/no.such.key"),
                String.valueOf(e.getCause()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"webservice", "http"})
    void startsOfflineFromTheBackupAnEarlierStartWrote(final String connectivity) throws Exception {
        server = new StubRegistryServer(18099, new File("registry"), null);
        create(connectivity).start(Environment.DEV, "umb.sample.publisher", "<details/>");
        create(connectivity).getSubscriberMapExtracter(Environment.DEV, "umb.sample.xml.subscriber");
        server.stop();
        server = null;

        final RegistryService offline = create(connectivity);
        assertEquals("umb.sample.publisher",
                offline.start(Environment.DEV, "umb.sample.publisher", "<details/>").getRegistryInfo().getClientKey());
        assertEquals(4, offline.getSubscriberMapExtracter(Environment.DEV, "umb.sample.xml.subscriber").getEntities().size());
        offline.heartbeat(Environment.DEV, "umb.sample.publisher");
    }

    @Test
    void aServerThatWasDownAtCreationRefusesWithItsOwnException() throws Exception {
        server = new StubRegistryServer(18099, new File("registry"), null);
        final RegistryService service = new RegistryServiceFactory(Environment.DEV, Region.EMEA, backup).create();
        server.stop();
        server = new StubRegistryServer(18098, new File("registry"), null);

        final RegistryServiceException e = assertThrows(RegistryServiceException.class,
                () -> service.start(Environment.DEV, "no.such.key", "<details/>"));
        assertTrue(String.valueOf(e.getCause().getMessage()).contains("No configuration is registered for DEV/no.such.key"),
                String.valueOf(e.getCause()));
    }
}
