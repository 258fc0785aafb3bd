/*
 * Shared setup for the UMB test classes. The per-class setup copies the sample registry folder to
 * a temporary directory and routes System.out through a tee into a buffer. It then starts the stub
 * registry server over that copy and builds the factory the subclasses use. register adds
 * configurations by rewriting copies of the sample files. printed polls the buffered console
 * output, and take drains a queue with a timeout. A Recorder is passed to createSubscriber, and
 * create picks a handler by kind; every handler forwards its payloads and errors into that
 * Recorder's two queues.
 */
package com.renvetro.rio.umb;

import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.registry.stub.StubRegistryServer;
import com.renvetro.rio.umb.exception.UmbException;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.UmbMessageHandler;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.payload.BatchPayload;
import com.renvetro.rio.umb.subscribe.payload.IndividualPayload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The hosts the UMB clients need, started in the tests: the registry stand-in on port 18099 (as
 * the tests' rio_registry-DEV.NAM.properties names it) over a copy of the shipped sample folder,
 * and an ActiveMQ broker on 61616 (as the samples name it), for each test class that extends it.
 * Also what the stand-in printed, and message handlers that record what they receive.
 */
public abstract class UmbHosts {

    /**
     * Created in start and stopped in stop, once for each test class.
     */
    private static StubRegistryServer server;
    /**
     * The temporary copy that register writes into, so the sample files in the source tree are
     * never changed.
     */
    private static Path folder;
    /**
     * Grows for the whole JVM and is never cleared, so text printed by an earlier test still
     * satisfies printed(). Every read and write synchronizes on this object.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The clients' factory, for the test classes that extend this one. */
    protected static UmbClientFactory factory;

    @BeforeAll
    static synchronized void start() throws Exception {
        // Each start makes a new temporary directory, so the keys registered by one test class do
        // not carry over to the next.
        folder = Files.createTempDirectory("registry");
        Files.createDirectories(folder.resolve("DEV"));
        for (File sample : new File("../stubs/registry/DEV").listFiles()) {
            Files.copy(sample.toPath(), folder.resolve("DEV").resolve(sample.getName()));
        }
        // Autoflush is on. Each byte goes both to the previous System.out and into the printed
        // buffer, which is what printed() searches.
        System.setOut(new PrintStream(new TeeStream(System.out), true));
        // Serves the configurations from the copied folder and is given the broker port the
        // samples use.
        server = new StubRegistryServer(18099, folder.toFile(), 61616);
        factory = new UmbClientFactory(Environment.DEV, Region.NAM, Files.createTempDirectory("backup").toFile());
    }

    @AfterAll
    static synchronized void stop() throws Exception {
        // Clients are not shut down here; each test shuts down its own.
        server.stop();
    }

    /** Registers a configuration under a new key: the sample's, with each (from, to) pair replaced. */
    public static void register(final String key, final String sampleKey, final String... replacements) throws Exception {
        String xml = new String(Files.readAllBytes(folder.resolve("DEV").resolve(sampleKey + ".xml")), StandardCharsets.UTF_8);
        // The match includes the client-key tag and the following '<', so other mentions of the
        // sample key keep their text. For example, register("test.batch.subscriber",
        // "umb.sample.subscriber") renames only that element's text.
        xml = xml.replace("<client-key>" + sampleKey + "<", "<client-key>" + key + "<");
        // The replacements are read as (from, to) pairs and applied in order, each to the result
        // of the last. String.replace changes every occurrence, and an odd count makes the last
        // index out of range.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        // An existing file with the same key is overwritten.
        Files.write(folder.resolve("DEV").resolve(key + ".xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until the stand-in has printed the text. */
    public static boolean printed(final String text, final long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        // The buffer is decoded and searched every 50 ms under its lock. The method returns false
        // once timeoutMs has passed without a match.
        while (System.currentTimeMillis() < end) {
            synchronized (printed) {
                if (new String(printed.toByteArray(), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Takes the next count items, failing after 10 seconds. */
    public static <T> List<T> take(final BlockingQueue<T> queue, final int count) throws InterruptedException {
        final List<T> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each item gets its own 10-second wait, so take(q, 5) can block up to 50 seconds.
            final T item = queue.poll(10, TimeUnit.SECONDS);
            if (item == null) {
                // Lists what did arrive; for example, with 3 of 5 items the message shows those 3.
                throw new AssertionError("Received only " + items);
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Only write(int) is overridden, so every byte passes through it one at a time.
     */
    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream original;

        TeeStream(final PrintStream original) {
            this.original = original;
        }

        @Override
        public void write(final int b) {
            original.write(b);
            synchronized (printed) {
                printed.write(b);
            }
        }
    }

    /** Records each payload and each error its handlers get. */
    public static class Recorder implements UmbMessageHandlerFactory<Object> {
        /**
         * Unbounded queues: handlers never block on them, and the tests poll them with timeouts.
         */
        public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        public final BlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
        private final String kind;
        private final boolean failing;

        /** kind: "text", "inherited" (text), "map", "payload", "individual" or "batch"; a failing handler throws on each payload. */
        public Recorder(final String kind, final boolean failing) {
            this.kind = kind;
            this.failing = failing;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public UmbMessageHandler<Object> create(final Map<Payload.Key, Object> properties) {
            // Any kind not listed falls back to a plain TextHandler. "inherited" returns an
            // anonymous subclass, whose onPayload is inherited from TextHandler and not declared
            // on the handler's own class.
            switch (kind) {
                case "payload": return (UmbMessageHandler) new PayloadHandler(this);
                case "individual": return (UmbMessageHandler) new IndividualHandler(this);
                case "batch": return (UmbMessageHandler) new BatchHandler(this);
                case "map": return (UmbMessageHandler) new MapHandler(this);
                case "inherited": return (UmbMessageHandler) new TextHandler(this) { };
                default: return (UmbMessageHandler) new TextHandler(this);
            }
        }

        void receive(final Object payload) {
            // The payload is recorded before the throw, so a failing recorder still shows what
            // arrived. In the tests, the UmbException then reaches onApplicationError and lands in
            // errors.
            received.add(payload);
            if (failing) {
                throw new UmbException("handler failed on " + payload);
            }
        }
    }

    /** Records the errors; each subclass declares the onPayload that the subscription looks for. */
    abstract static class RecordingHandler<P> implements UmbMessageHandler<P> {
        final Recorder recorder;

        RecordingHandler(final Recorder recorder) {
            this.recorder = recorder;
        }

        @Override
        public void onApplicationError(final P payload, final RuntimeException exception) {
            // Application and connection errors share one queue, so the tests cannot tell them
            // apart by queue.
            recorder.errors.add(exception);
        }

        @Override
        public void onConnectionError(final Exception e) {
            recorder.errors.add(e);
        }
    }

    static class TextHandler extends RecordingHandler<String> {
        TextHandler(final Recorder recorder) {
            super(recorder);
        }

        @Override
        public void onPayload(final String payload) {
            // Null payloads are dropped and never reach the received queue.
            if (payload != null) {
                recorder.receive(payload);
            }
        }
    }

    static class MapHandler extends RecordingHandler<javax.jms.MapMessage> {
        MapHandler(final Recorder recorder) {
            super(recorder);
        }

        @Override
        public void onPayload(final javax.jms.MapMessage payload) {
            recorder.receive(payload);
        }
    }

    static class PayloadHandler extends RecordingHandler<Payload<String>> {
        PayloadHandler(final Recorder recorder) {
            super(recorder);
        }

        @Override
        public void onPayload(final Payload<String> payload) {
            recorder.receive(payload);
        }
    }

    static class IndividualHandler extends RecordingHandler<IndividualPayload<String>> {
        IndividualHandler(final Recorder recorder) {
            super(recorder);
        }

        @Override
        public void onPayload(final IndividualPayload<String> payload) {
            // Committed before recording, so a payload taken from the queue has already been
            // committed.
            payload.commit();
            recorder.receive(payload);
        }
    }

    static class BatchHandler extends RecordingHandler<BatchPayload<String>> {
        BatchHandler(final Recorder recorder) {
            super(recorder);
        }

        @Override
        public void onPayload(final BatchPayload<String> payload) {
            // Commits the whole batch before recording it.
            payload.commitAll();
            recorder.receive(payload);
        }
    }
}
