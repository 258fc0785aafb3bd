/*
 * Command-line round trip over UMB in the DEV environment and NAM region: one factory makes a
 * subscriber on the first client key and a publisher on the second, the remaining arguments go out
 * as one list, and a latch counted down by the handler decides whether every message arrived
 * within 30 seconds. The exit code is 0 only when the latch reaches zero; if the publisher cannot
 * be created, the subscriber is shut down and the code is 1.
 */
package com.renvetro.rio.umb.example;

import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.umb.UmbClientFactory;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.publish.UmbPublisher;
import com.renvetro.rio.umb.subscribe.UmbMessageHandler;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.UmbSubscriber;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Subscribes with one client key, publishes the given messages with another, prints what arrives
 * and shuts both clients down.
 *
 *   UmbExample <subscriberKey> <publisherKey> <message>...
 */
public final class UmbExample {

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: UmbExample <subscriberKey> <publisherKey> <message>...");
            System.exit(1);
        }
        // One count per message argument: "s p a b c" gives 3.
        final CountDownLatch arrived = new CountDownLatch(args.length - 2);
        final UmbClientFactory factory = new UmbClientFactory(Environment.DEV, Region.NAM);

        // The properties are ignored; every handler created shares the one latch, so all arrivals
        // count toward the same total however many handlers exist.
        final UmbMessageHandlerFactory<Payload<String>> handlers = new UmbMessageHandlerFactory<Payload<String>>() {
            @Override
            public UmbMessageHandler<Payload<String>> create(final Map<Payload.Key, Object> properties) {
                return new PrintingHandler(arrived);
            }
        };
        final UmbSubscriber<Payload<String>> subscriber = factory.createSubscriber(args[0], handlers);
        final UmbPublisher<String> publisher;
        try {
            publisher = factory.createPublisher(args[1]);
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.shutdown();
            System.exit(1);
            // System.exit does not return, but the compiler cannot know that; this return lets
            // publisher count as definitely assigned below.
            return;
        }
        System.out.println("Publishing with " + publisher.getName());
        publisher.publish(Arrays.asList(args).subList(2, args.length));

        // Arrivals beyond the count leave the latch at zero, so they cannot make the result false.
        final boolean all = arrived.await(30, TimeUnit.SECONDS);
        System.out.println(all ? "All messages arrived." : "Not every message arrived.");
        publisher.shutdown();
        subscriber.shutdown();
        System.exit(all ? 0 : 1);
    }

    private static final class PrintingHandler implements UmbMessageHandler<Payload<String>> {
        private final CountDownLatch arrived;

        PrintingHandler(final CountDownLatch arrived) {
            this.arrived = arrived;
        }

        @Override
        public void onPayload(final Payload<String> payload) {
            System.out.println("Received: " + payload.getContent());
            try {
                System.out.println("  fields: " + payload.getAllFields());
            } catch (RuntimeException e) {
                // The subscription has no map extractor: the payload has no fields to read.
            }
            // Counted down even when the fields could not be read; the two error callbacks never
            // count down, so messages that reach only them leave the wait to run out at 30
            // seconds.
            arrived.countDown();
        }

        @Override
        public void onApplicationError(final Payload<String> payload, final RuntimeException exception) {
            System.out.println("Failed on " + payload.getContent() + ": " + exception);
        }

        @Override
        public void onConnectionError(final Exception e) {
            System.out.println("Connection error: " + e);
        }
    }
}
