package com.renvetro.rio.umb;

import static com.renvetro.rio.umb.UmbHosts.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.rio.registry.internal.util.Desencryptor;
import com.renvetro.rio.umb.client.UmbClient;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.exception.InvalidHostInvocationException;
import com.renvetro.rio.umb.exception.InvalidUserInvocationException;
import com.renvetro.rio.umb.lifecycle.UmbLifecycle.State;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.publish.UmbPublisher;
import com.renvetro.rio.umb.publish.internal.jms.AbstractJmsUmbPublisher;
import com.renvetro.rio.umb.subscribe.UmbSubscriber;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.jms.MessageProducer;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/**
 * Publishers and subscribers over JMS through UmbClientFactory, as a user creates them, against
 * the registry stand-in and an ActiveMQ broker (UmbHosts).
 */
class UmbClientFactoryTest extends UmbHosts {

    @Test
    void publishesEveryWayToATopicAndTheSubscriberReceives() throws Exception {
        final UmbHosts.Recorder recorder = new UmbHosts.Recorder("text", false);
        final UmbSubscriber<Object> subscriber = factory.createSubscriber("umb.sample.subscriber", recorder);
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.publisher");
        assertEquals(State.RUNNING, publisher.getState());
        assertEquals(State.RUNNING, subscriber.getState());
        assertEquals("UMB.Publisher[umb.sample.publisher]:protocol=jms,payload=text,destination=topic://umb.sample.topic",
                publisher.getName());

        publisher.publish("one");
        publisher.publish("two", Collections.singletonMap("k", "v"));
        publisher.publish(Arrays.asList("three", "four"));
        final Map<String, Map<String, String>> map = new LinkedHashMap<>();
        map.put("five", null);
        publisher.publish(map);
        assertEquals(Arrays.asList("one", "two", "three", "four", "five"), take(recorder.received, 5));

        publisher.shutdown();
        publisher.shutdown();
        subscriber.shutdown();
        assertEquals(State.SHUTDOWN, publisher.getState());
        assertEquals(State.SHUTDOWN, subscriber.getState());
        assertTrue(UmbHosts.printed("stop DEV umb.sample.publisher", 5000));
        assertTrue(UmbHosts.printed("report DEV umb.sample.subscriber", 5000));
    }

    @Test
    void publishesToAQueueAndNativelyWithoutJndi() throws Exception {
        final UmbHosts.Recorder queue = new UmbHosts.Recorder("text", false);
        final UmbSubscriber<Object> queueSubscriber = factory.createSubscriber("umb.sample.queue.subscriber", queue);
        final UmbPublisher<String> queuePublisher = factory.createPublisher("umb.sample.queue.publisher");
        queuePublisher.publish("queued");
        assertEquals(Collections.singletonList("queued"), take(queue.received, 1));
        final MessageProducer producer = ((AbstractJmsUmbPublisher<?>) queuePublisher).getProducer();
        assertEquals("queue://umb.sample.queue", String.valueOf(producer.getDestination()));

        final UmbHosts.Recorder topic = new UmbHosts.Recorder("text", false);
        UmbHosts.register("test.nonjndi.subscriber", "umb.sample.subscriber");
        final UmbSubscriber<Object> topicSubscriber = factory.createSubscriber("test.nonjndi.subscriber", topic);
        final UmbPublisher<String> nonJndi = factory.createPublisher("umb.sample.nonjndi.publisher");
        nonJndi.publish("native");
        assertEquals(Collections.singletonList("native"), take(topic.received, 1));
        for (UmbClient client : Arrays.asList(queuePublisher, queueSubscriber, nonJndi, topicSubscriber)) {
            client.shutdown();
        }
        // The producer's own exception reaches the caller through the restricting proxy.
        assertThrows(javax.jms.IllegalStateException.class, producer::getDestination);
    }

    @Test
    void payloadFiltersBecomePropertiesAndSelectors() throws Exception {
        final UmbHosts.Recorder fix = new UmbHosts.Recorder("payload", false);
        final UmbSubscriber<Object> fixSubscriber = factory.createSubscriber("umb.sample.citifix.subscriber", fix);
        final UmbPublisher<String> fixPublisher = factory.createPublisher("umb.sample.citifix.publisher");
        fixPublisher.publish("8=FIX.4.2\u000155=ORCL\u000154=1\u0001");
        fixPublisher.publish("8=FIX.4.2\u000155=IBM\u000154=2\u0001");
        fixPublisher.publish("8=FIX.4.2\u000155=ORCL\u000154=1\u0001", Collections.singletonMap("55", "MSFT"));
        final List<Object> fixReceived = take(fix.received, 2);
        final Payload<?> ibm = (Payload<?>) fixReceived.get(0);
        assertEquals("IBM", ibm.getPropertyMap().get("Symbol"));
        assertEquals("2", ibm.getPropertyMap().get("Side"));
        assertEquals("umb.sample.citifix.topic", ibm.getProperty(Payload.Key.DESTINATION_NAME));
        assertEquals(Boolean.FALSE, ibm.getProperty(Payload.Key.IS_REDELIVERED));
        assertNotNull(ibm.getProperty(Payload.Key.CREATION_TIME_AT_SOURCE));
        assertEquals("MSFT", ((Payload<?>) fixReceived.get(1)).getPropertyMap().get("Symbol"));

        final UmbHosts.Recorder xml = new UmbHosts.Recorder("text", false);
        final UmbSubscriber<Object> xmlSubscriber = factory.createSubscriber("umb.sample.xml.subscriber", xml);
        final UmbPublisher<String> xmlPublisher = factory.createPublisher("umb.sample.xml.publisher");
        xmlPublisher.publish("<trade><id>1</id><book><name>B2</name></book><ccy>USD</ccy></trade>");
        xmlPublisher.publish("<trade><id>2</id><book><name>B1</name></book><ccy>EUR</ccy></trade>");
        assertEquals("<trade><id>2</id><book><name>B1</name></book><ccy>EUR</ccy></trade>", take(xml.received, 1).get(0));
        assertNull(fix.received.poll(500, TimeUnit.MILLISECONDS));
        assertNull(xml.received.poll(10, TimeUnit.MILLISECONDS));
        for (UmbClient client : Arrays.asList(fixPublisher, fixSubscriber, xmlPublisher, xmlSubscriber)) {
            client.shutdown();
        }
    }

    @Test
    void individualAndBatchPayloadsAreCommitted() throws Exception {
        final UmbHosts.Recorder individual = new UmbHosts.Recorder("individual", false);
        final UmbHosts.Recorder batch = new UmbHosts.Recorder("batch", false);
        UmbHosts.register("test.individual.subscriber", "umb.sample.subscriber");
        UmbHosts.register("test.batch.subscriber", "umb.sample.subscriber");
        final UmbSubscriber<Object> individualSubscriber = factory.createSubscriber("test.individual.subscriber", individual);
        final UmbSubscriber<Object> batchSubscriber = factory.createSubscriber("test.batch.subscriber", batch);
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.publisher");
        publisher.publish(Arrays.asList("a", "b"));
        for (Object payload : take(individual.received, 2)) {
            assertInstanceOf(com.renvetro.rio.umb.subscribe.payload.IndividualPayload.class, payload);
        }
        final List<String> contents = new ArrayList<>();
        for (Object payload : take(batch.received, 2)) {
            contents.add(((com.renvetro.rio.umb.subscribe.payload.BatchPayload<?>) payload).getContent().toString());
        }
        assertEquals(Arrays.asList("a", "b"), contents);
        assertTrue(individual.errors.isEmpty() && batch.errors.isEmpty(), individual.errors + " " + batch.errors);
        for (UmbClient client : Arrays.asList(publisher, individualSubscriber, batchSubscriber)) {
            client.shutdown();
        }
    }

    @Test
    void encryptedCredentialsAreDecryptedBeforeConnecting() throws Exception {
        System.setProperty(Desencryptor.PROPERTY_KEY, "umb-test-key");
        final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("umb-test-key".getBytes(StandardCharsets.UTF_8))));
        final String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("pa55".getBytes(StandardCharsets.UTF_8)));
        UmbHosts.register("test.encrypted.publisher", "umb.sample.publisher", "</entries></map>",
                "<entry><key>rio.umb.transport.jms.connection.encrypt</key><value>encrypted</value></entry>"
                + "<entry><key>rio.umb.transport.jms.connection.username</key><value>user</value></entry>"
                + "<entry><key>rio.umb.transport.jms.connection.password</key><value>" + encrypted + "</value></entry>"
                + "<entry><key>java.naming.security.credentials</key><value>" + encrypted + "</value></entry></entries></map>");

        final AbstractJmsUmbPublisher<String> publisher = (AbstractJmsUmbPublisher<String>) factory.<String>createPublisher("test.encrypted.publisher");
        assertEquals("pa55", publisher.getPassword());
        publisher.publish("secured");
        publisher.shutdown();
    }

    @Test
    void heartbeatsAndStatisticsReachTheRegistryAtTheConfiguredIntervals() throws Exception {
        UmbHosts.register("test.timed.publisher", "umb.sample.publisher", "<value>60000</value>", "<value>200</value>");
        final UmbPublisher<String> publisher = factory.createPublisher("test.timed.publisher");
        assertTrue(UmbHosts.printed("heartbeat DEV test.timed.publisher", 5000));
        assertTrue(UmbHosts.printed("report DEV test.timed.publisher", 5000));
        publisher.shutdown();
        assertTrue(UmbHosts.printed("stop DEV test.timed.publisher", 5000));
    }

    @Test
    void theErrorListenerHearsAConnectionFailure() throws Exception {
        final BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61626");
        broker.start();
        UmbHosts.register("test.failing.publisher", "umb.sample.publisher", "tcp://localhost:61616", "tcp://localhost:61626");
        final LinkedBlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
        final UmbPublisher<String> publisher = factory.createPublisher("test.failing.publisher", errors::add);
        broker.stop();
        assertNotNull(errors.poll(10, TimeUnit.SECONDS));
        publisher.shutdown();
    }

    @Test
    void conversionAndHandlerFailuresReachTheHandlersErrorCallbacks() throws Exception {
        UmbHosts.register("test.map.subscriber", "umb.sample.subscriber", "StringJmsUmbSubscriber", "MapMessageJmsUmbSubscriber");
        final UmbHosts.Recorder map = new UmbHosts.Recorder("map", false);
        final UmbHosts.Recorder failing = new UmbHosts.Recorder("text", true);
        final UmbSubscriber<Object> mapSubscriber = factory.createSubscriber("test.map.subscriber", map);
        UmbHosts.register("test.failing.subscriber", "umb.sample.subscriber");
        final UmbSubscriber<Object> failingSubscriber = factory.createSubscriber("test.failing.subscriber", failing);
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.publisher");
        publisher.publish("not a map");
        assertInstanceOf(MessageConversionException.class, take(map.errors, 1).get(0));
        assertEquals("handler failed on not a map", take(failing.errors, 1).get(0).getMessage());
        // A message that does not convert reaches only the error callback.
        assertNull(map.errors.poll(300, TimeUnit.MILLISECONDS));
        for (UmbClient client : Arrays.asList(publisher, mapSubscriber, failingSubscriber)) {
            client.shutdown();
        }
    }

    @Test
    void anInheritedHandlerIsAcceptedAndAFailedSubscriptionReleasesItsConnection() throws Exception {
        UmbHosts.register("test.inherited.subscriber", "umb.sample.subscriber");
        final UmbHosts.Recorder inherited = new UmbHosts.Recorder("inherited", false);
        final UmbSubscriber<Object> subscriber = factory.createSubscriber("test.inherited.subscriber", inherited);
        final UmbPublisher<String> publisher = factory.createPublisher("umb.sample.publisher");
        publisher.publish("inherited");
        assertEquals(Collections.singletonList("inherited"), take(inherited.received, 1));
        publisher.shutdown();
        subscriber.shutdown();

        UmbHosts.register("test.quick.publisher", "umb.sample.publisher", "</entries>",
                "<entry><key>rio.umb.subscription.shutdown.wait.interval.ms</key><value>100</value></entry></entries>");
        UmbHosts.register("test.nocommit.subscriber", "umb.sample.subscriber", "umb.sample.publisher<", "test.quick.publisher<",
                "<entry><key>rio.umb.transport.jms.connection.commitmode</key><value>1|2|4</value></entry>", "");
        final Broker broker = BrokerRegistry.getInstance().lookup("stub-broker-61616").getBroker();
        final int clients = broker.getClients().length;
        assertThrows(ConfigurationException.class,
                () -> factory.createSubscriber("test.nocommit.subscriber", new UmbHosts.Recorder("text", false)));
        for (int i = 0; i < 50 && broker.getClients().length > clients; i++) {
            Thread.sleep(100);
        }
        assertTrue(broker.getClients().length <= clients, "a connection was left open");
    }

    @Test
    void theFactoryRefusesBadRequestsAndRestrictedClients() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> factory.createPublisher(null));
        assertThrows(IllegalArgumentException.class, () -> factory.createPublisher(""));
        assertThrows(IllegalArgumentException.class, () -> factory.createSubscriber("umb.sample.subscriber", null));

        UmbHosts.register("test.host.publisher", "umb.sample.publisher",
                "<target-hostname></target-hostname>", "<target-hostname>no-such-host;other-host</target-hostname>");
        assertThrows(InvalidHostInvocationException.class, () -> factory.createPublisher("test.host.publisher"));
        UmbHosts.register("test.user.publisher", "umb.sample.publisher",
                "<target-username></target-username>", "<target-username>no-such-user</target-username>");
        assertThrows(InvalidUserInvocationException.class, () -> factory.createPublisher("test.user.publisher"));
        UmbHosts.register("test.notaclient.publisher", "umb.sample.publisher",
                "com.renvetro.rio.umb.publish.internal.jms.StringJmsUmbPublisher", "java.lang.String");
        assertThrows(ConfigurationException.class, () -> factory.createPublisher("test.notaclient.publisher"));
    }
}
