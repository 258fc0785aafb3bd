package com.renvetro.rio.umb.publish.internal.solace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceFactory;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.PayloadFilterConfiguration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.umb.UmbHosts;
import com.renvetro.rio.umb.exception.ClientCreationException;

import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.TextMessage;

import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

/**
 * The Solace publishers up to the broker, which cannot be had here: topics and messages as they
 * would be sent, and a broker that does not answer.
 */
class SolacePublisherTest extends UmbHosts {

    private static PayloadFilterConfiguration filter(final String... pairs) {
        final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            entries.put(pairs[i], pairs[i + 1]);
        }
        return new PayloadFilterConfiguration("publisher", null, entries);
    }

    @Test
    void filteredCreatorsBuildTopicsFromThePayloadWithDefaultsForMissingFields() {
        final StringSolaceCitiFixFilteredTopicCreator fix = new StringSolaceCitiFixFilteredTopicCreator("base/fix",
                filter("55", "SYMBOL", "54", "SIDE", "207", "EXCHANGE"));
        assertEquals("base/fix/IBM/1/RIO_UMB_DEFAULT_VALUE", fix.getTopicName("8=FIX.4.2\u000155=IBM\u000154=1\u0001", null));
        assertEquals("base/fix/MSFT/1/RIO_UMB_DEFAULT_VALUE",
                fix.createTopic("8=FIX.4.2\u000155=IBM\u000154=1\u0001", Collections.singletonMap("55", "MSFT")).getName());

        final StringSolaceXmlFilteredTopicCreator xml = new StringSolaceXmlFilteredTopicCreator("base/xml",
                filter("BOOK", "/trade/book", "CCY", "/trade/ccy"));
        // An XPath that matches nothing gives an empty segment; a payload that does not parse, defaults.
        assertEquals("base/xml/B1/", xml.getTopicName("<trade><book>B1</book></trade>", null));
        assertEquals("base/xml/RIO_UMB_DEFAULT_VALUE/RIO_UMB_DEFAULT_VALUE", xml.getTopicName("not xml", null));
        assertEquals("base/xml/B1/USD", xml.getTopicName("<trade><book>B1</book></trade>", Collections.singletonMap("CCY", "USD")));

        // A filter key the meta data maps to null is left out; a missing one is still looked up.
        assertEquals("base/fix/1/RIO_UMB_DEFAULT_VALUE", fix.getTopicName("8=FIX.4.2\u000155=IBM\u000154=1\u0001",
                Collections.singletonMap("55", null)));
        assertEquals("base/xml/USD", xml.getTopicName("<trade><book>B1</book><ccy>USD</ccy></trade>",
                Collections.singletonMap("BOOK", null)));
    }

    @Test
    void aPublisherBuiltAsTheFactoryBuildsItTakesItsTopicFromTheConfiguredBase() throws Exception {
        final RegistryService registry = new RegistryServiceFactory(Environment.DEV, Region.NAM,
                Files.createTempDirectory("backup").toFile()).create();
        final Configuration cfg = registry.start(Environment.DEV, "umb.sample.solace.publisher", "<test/>");
        final DirectStringSolaceUmbPublisher publisher = new DirectStringSolaceUmbPublisher(registry, Environment.DEV, cfg, null);

        assertEquals("umb/sample/solace", publisher.getBaseTopicName());
        assertEquals("umb/sample/solace", publisher.createTopic("<trade/>", null).getName());
        final TextMessage message = (TextMessage) publisher.createSolaceMessage("<trade/>");
        assertEquals("<trade/>", message.getText());
        assertEquals(DeliveryMode.DIRECT, message.getDeliveryMode());
    }

    @Test
    void aBrokerThatDoesNotAnswerFailsCreatePublisherWithTheCause() throws Exception {
        final ClientCreationException e = assertThrows(ClientCreationException.class,
                () -> factory.createPublisher("umb.sample.solace.publisher"));
        assertNotNull(e.getCause());
        assertTrue(e.getMessage().contains("umb.sample.solace.publisher"), e.getMessage());
    }
}
