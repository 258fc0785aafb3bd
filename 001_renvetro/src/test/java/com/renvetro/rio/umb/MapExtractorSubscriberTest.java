package com.renvetro.rio.umb;

import static com.renvetro.rio.umb.UmbHosts.take;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvetro.rio.umb.client.UmbClient;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.publish.UmbPublisher;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Subscribers whose payload handlers read fields through their map extractor, XML and FIX, with
 * the extractor configuration from the registry and from the classpath.
 */
class MapExtractorSubscriberTest extends UmbHosts {

    private static final String FIX = String.join("\u0001", "8=FIX.4.2", "35=D", "55=IBM", "38=500", "453=2",
            "448=EXEC1", "447=D", "452=1", "448=CLEAR1", "447=D", "452=4", "10=000") + "\u0001";


    @Test
    void xmlFieldsAreReadThroughTheRegistrysExtractor() throws Exception {
        final UmbHosts.Recorder recorder = new UmbHosts.Recorder("payload", false);
        final UmbClient subscriber = factory.createSubscriber("umb.sample.xml.subscriber", recorder);
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.xml.publisher");
        publisher.publish("<trade><id>T9</id><quantity>12</quantity><price>99.5</price><book><name>B1</name></book>"
                + "<party><name>Ann</name></party><party role='seller'><name>Bob</name></party>"
                + "<leg type='NEAR'><amount>100</amount></leg><leg type='FAR'><amount>250</amount></leg></trade>");

        final Payload<?> payload = (Payload<?>) take(recorder.received, 1).get(0);
        assertEquals("T9", payload.getFieldAsString("id"));
        assertEquals(Integer.valueOf(12), payload.getFieldAsInteger("quantity"));
        assertEquals(Double.valueOf(99.5), payload.getFieldAsDouble("price"));
        assertEquals(Long.valueOf(12), payload.getFieldAsLong("quantity"));
        assertEquals("Bob", payload.getFieldAsString("party.2.name"));
        assertEquals("seller", payload.getFieldAsString("party.2.@role"));
        assertEquals(Integer.valueOf(250), payload.getFieldAsInteger("leg.expression", "FAR"));
        final Map<String, Object> all = payload.getAllFields();
        assertEquals("B1", all.get("book.name"));
        assertEquals("Ann", all.get("party.1.name"));
        publisher.shutdown();
        subscriber.shutdown();
    }

    @Test
    void fixFieldsAreReadThroughTheRegistrysAndTheClasspathsExtractor() throws Exception {
        // No registry file holds this key's extractor: it is only on the test classpath.
        UmbHosts.register("test.classpath.fix.subscriber", "umb.sample.fix.subscriber");
        final UmbHosts.Recorder fromRegistry = new UmbHosts.Recorder("payload", false);
        final UmbHosts.Recorder fromClasspath = new UmbHosts.Recorder("payload", false);
        final UmbClient registrySubscriber = factory.createSubscriber("umb.sample.fix.subscriber", fromRegistry);
        final UmbClient classpathSubscriber = factory.createSubscriber("test.classpath.fix.subscriber", fromClasspath);
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.citifix.publisher");
        publisher.publish(FIX);

        for (UmbHosts.Recorder recorder : Arrays.asList(fromRegistry, fromClasspath)) {
            final Payload<?> payload = (Payload<?>) take(recorder.received, 1).get(0);
            assertEquals("IBM", payload.getFieldAsString("symbol"));
            assertEquals(Long.valueOf(500), payload.getFieldAsLong("quantity"));
            assertEquals("EXEC1", payload.getFieldAsString("executingFirm"));
            assertEquals("CLEAR1", payload.getAllFields().get("clearingFirm"));
            // Keys the configuration does not name are read as tags and super tags.
            assertEquals("D", payload.getFieldAsString("35"));
            assertEquals("CLEAR1", payload.getFieldAsString("/453[last()]/448"));
        }
        for (UmbClient client : Arrays.asList(publisher, registrySubscriber, classpathSubscriber)) {
            client.shutdown();
        }
    }
}
