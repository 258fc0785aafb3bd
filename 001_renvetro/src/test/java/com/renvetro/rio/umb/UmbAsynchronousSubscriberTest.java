/*
 * Checks that subscribers whose configuration marks the JMS connection thread safe still deliver
 * to every handler kind when the synchronous-subscriber system property is false. One subscriber
 * is registered for each of five kinds (text, generic payload, individual, batch and map). Each
 * gets its own Recorder, and a single publisher then sends two messages. The test drains each
 * recorder's queues and shuts every client down at the end.
 */
package com.renvetro.rio.umb;

import static com.renvetro.rio.umb.UmbHosts.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renvetro.rio.umb.client.UmbClient;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.publish.UmbPublisher;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Subscriptions marked thread safe, in a JVM whose subscribers are not synchronous, deliver
 * through the asynchronous work (surefire gives each test class its own JVM).
 */
class UmbAsynchronousSubscriberTest extends UmbHosts {

    static {
        // Set once, when this class is initialized, and never cleared, so it applies to every
        // client built later in the same JVM.
        System.setProperty("rio.umb.transport.jms.synchronous_subscriber", "false");
    }

    @Test
    void everyPayloadTypeArrivesThroughTheAsynchronousWork() throws Exception {
        final List<UmbClient> clients = new ArrayList<>();
        final List<UmbHosts.Recorder> recorders = new ArrayList<>();
        for (String kind : Arrays.asList("text", "payload", "individual", "batch", "map")) {
            // Each key copies the sample subscriber and inserts a threadsafe entry before the
            // closing control-configuration tag. Only for "map" is the subscriber class swapped to
            // MapMessageJmsUmbSubscriber; for the other kinds the last pair replaces the class
            // name with itself and changes nothing.
            UmbHosts.register("test.async." + kind, "umb.sample.subscriber", "</control-configuration>",
                    "<entry><key>rio.umb.transport.jms.connection.threadsafe</key><value>true</value></entry></control-configuration>",
                    "StringJmsUmbSubscriber", kind.equals("map") ? "MapMessageJmsUmbSubscriber" : "StringJmsUmbSubscriber");
            final UmbHosts.Recorder recorder = new UmbHosts.Recorder(kind, false);
            recorders.add(recorder);
            clients.add(factory.createSubscriber("test.async." + kind, recorder));
        }
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.publisher");
        clients.add(publisher);
        // Each handler expects two deliveries, "x" then "y", from this one list publish.
        publisher.publish(Arrays.asList("x", "y"));

        // Index 0 is the "text" recorder, whose handler is given the raw strings.
        assertEquals(Arrays.asList("x", "y"), take(recorders.get(0).received, 2));
        // Indices 1 to 3 are the payload, individual and batch recorders, whose wrappers are
        // unwrapped with getContent before comparing.
        for (UmbHosts.Recorder recorder : recorders.subList(1, 4)) {
            final List<Object> contents = new ArrayList<>();
            for (Object payload : take(recorder.received, 2)) {
                contents.add(((Payload<?>) payload).getContent());
            }
            assertEquals(Arrays.asList("x", "y"), contents);
            assertEquals(0, recorder.errors.size(), String.valueOf(recorder.errors));
        }
        // Neither message converts to a map, so each reaches only the error callback.
        for (Exception e : take(recorders.get(4).errors, 2)) {
            assertInstanceOf(MessageConversionException.class, e);
        }
        for (UmbClient client : clients) {
            client.shutdown();
        }
    }
}
