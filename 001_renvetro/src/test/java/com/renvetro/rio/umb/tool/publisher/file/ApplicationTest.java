package com.renvetro.rio.umb.tool.publisher.file;

import static com.renvetro.rio.umb.UmbHosts.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.rio.umb.UmbHosts;
import com.renvetro.rio.umb.client.UmbClient;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishMessageException;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishReflectionException;
import com.renvetro.rio.umb.tool.publisher.file.internal.UmbMessageSender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file publisher run as its usage says, on the shipped samples, publishing through the
 * stand-in's UMB.SAMPLE.FILE.PUBLISHER to a subscriber of it.
 */
class ApplicationTest extends UmbHosts {

    private static final String SAMPLES = "../samples/file-publisher/";
    private static int subscribers;

    @TempDir
    File dir;

    /** The sample beans configuration with its paths made absolute and the given lines added. */
    private String beans(final String sample, final String... extra) throws Exception {
        String text = new String(Files.readAllBytes(new File(SAMPLES + sample).toPath()), StandardCharsets.UTF_8)
                .replace("samples/file-publisher/", new File(SAMPLES).getAbsolutePath() + "/");
        text += String.join("\n", extra) + "\n";
        final File file = new File(dir, "beans.properties");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String data(final String... lines) throws Exception {
        final File file = new File(dir, "data.txt");
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Publishes the files and returns exactly the messages a new subscriber received. */
    private List<Object> publish(final int expected, final String beans, final int skipLines, final String... files) throws Exception {
        final String key = "test.file." + (++subscribers) + ".subscriber";
        UmbHosts.register(key, "umb.sample.file.subscriber");
        final UmbHosts.Recorder recorder = new UmbHosts.Recorder("text", false);
        final UmbClient subscriber = factory.createSubscriber(key, recorder);
        try {
            new Application().start(files, beans, skipLines);
            final List<Object> received = take(recorder.received, expected);
            assertNull(recorder.received.poll(300, TimeUnit.MILLISECONDS));
            return received;
        } finally {
            subscriber.shutdown();
        }
    }

    @Test
    void delimitedRowsBecomeFixMessages() throws Exception {
        final List<Object> received = publish(2, beans("fix.properties"), 0, new File(SAMPLES + "trades.csv").getPath());
        final String first = (String) received.get(0);
        assertTrue(first.startsWith("8=FIX.4.4\u00019="), first);
        assertTrue(first.contains("\u000135=D\u000149=SAMPLE\u000155=IBM\u000154=1\u000138=100\u000144=25.5\u000152=2"), first);
        assertFalse(first.contains("=x\u0001"), first);
        assertTrue(first.endsWith("\u000110=000\u0001"), first);
        assertTrue(((String) received.get(1)).contains("\u000155=MSFT\u0001"));
    }

    @Test
    void delimitedRowsBecomeXmlWithNillableColumns() throws Exception {
        final List<Object> received = publish(2, beans("xml.properties"), 0, new File(SAMPLES + "trades-xml.csv").getPath());
        final String second = ((String) received.get(1)).replaceAll(">\\s+<", "><");
        assertTrue(second.contains("<TradeId>T2</TradeId><Symbol>MSFT</Symbol><TradeDate xsi:nil=\"1\"/><Quantity>200</Quantity>"), second);
        assertTrue(((String) received.get(0)).contains("<TradeDate>2026-12-17</TradeDate>"));
    }

    @Test
    void readyMessagesPassThroughPerLineOrSeparator() throws Exception {
        final String dummy = "translationReader.ClassName=com.renvetro.rio.umb.tool.publisher.file.internal.DummyTranslationReader";
        assertEquals(Arrays.asList("<a/>", "<b/>"), publish(2, beans("fix.properties", dummy), 0, data("<a/>", "<b/>")));
        assertEquals(Arrays.asList("one\nline", "two\n"), publish(2, beans("fix.properties", dummy,
                "fileReader.ClassName=com.renvetro.rio.umb.tool.publisher.file.internal.BufferedFileReader",
                "fileReader.messageSeparator=||"), 0, data("one", "line||two")));
        // Messages still buffered when the end of the file is read are sent too.
        assertEquals(Arrays.asList("a", "b", "c", "d\n"), publish(4, beans("fix.properties", dummy,
                "fileReader.ClassName=com.renvetro.rio.umb.tool.publisher.file.internal.BufferedFileReader",
                "fileReader.messageSeparator=||"), 0, data("||a||b||||c||d")));
    }

    @Test
    void aMessageThatFailedIsSentAgainThroughANewPublisher() throws Exception {
        UmbHosts.register("test.resent.subscriber", "umb.sample.file.subscriber");
        final UmbHosts.Recorder recorder = new UmbHosts.Recorder("text", false);
        final UmbClient subscriber = factory.createSubscriber("test.resent.subscriber", recorder);
        final UmbMessageSender sender = new UmbMessageSender();
        sender.setClientKey("umb.sample.file.publisher");
        sender.setEnvironment("dev");
        sender.setRegion("nam");
        sender.init();
        sender.shutdown();
        sender.publish("resent");
        assertEquals(Arrays.asList("resent"), take(recorder.received, 1));
        sender.shutdown();
        subscriber.shutdown();
    }

    @Test
    void delayBatchSkipAndTransactionalSettingsShapeWhatIsSent() throws Exception {
        final String dummy = "translationReader.ClassName=com.renvetro.rio.umb.tool.publisher.file.internal.DummyTranslationReader";
        // A delay sends each message alone, whatever the batch size.
        assertEquals(Arrays.asList("b", "c"), publish(2, beans("fix.properties", dummy, "rio_umb.publishDelay=50",
                "rio_umb.batchSize=2"), 1, data("a", "b", "c")));
        assertEquals(Arrays.asList("a" + Application.OCEAN_RECORD_SEPARATOR + "b", "c"),
                publish(2, beans("fix.properties", dummy, "rio_umb.batchSize=2"), 0, data("a", "b", "c")));

        final String badFile = data("T1,IBM,,100,1.0", "T2");
        assertThrows(UmbFilePublishMessageException.class,
                () -> publish(0, beans("xml.properties", "rio_umb.transactional=true"), 0, badFile));
        final String key = "test.file.transactional.subscriber";
        UmbHosts.register(key, "umb.sample.file.subscriber");
        final UmbHosts.Recorder recorder = new UmbHosts.Recorder("text", false);
        final UmbClient subscriber = factory.createSubscriber(key, recorder);
        assertThrows(UmbFilePublishMessageException.class,
                () -> new Application().start(new String[]{badFile}, beans("xml.properties", "rio_umb.transactional=true"), 0));
        assertNull(recorder.received.poll(500, TimeUnit.MILLISECONDS));
        subscriber.shutdown();
    }

    @Test
    void errorPathsStopTheRun() throws Exception {
        assertThrows(UmbFilePublishReflectionException.class, () -> new Application().start(new String[]{data("a")},
                beans("fix.properties", "extracter.ClassName=com.renvetro.NoSuchExtracter"), 0));

        final String java = System.getProperty("java.home") + "/bin/java";
        final String cp = System.getProperty("java.class.path");
        for (List<String> command : Arrays.asList(
                Arrays.asList(java, "-cp", cp, Application.class.getName(), "data.txt"),
                Arrays.asList(java, "-cp", cp, "-DbeansConfigFile=" + beans("fix.properties"), Application.class.getName()),
                Arrays.asList(java, "-cp", cp, "-DbeansConfigFile=" + beans("fix.properties"), "-DskipLines=two",
                        Application.class.getName(), "data.txt"))) {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, process.waitFor(), output);
            assertTrue(output.contains("Usage: java -cp <CLASSPATH_VAR> -DbeansConfigFile=<PATH of prop file>"), output);
            assertTrue(output.contains(" com.renvetro.rio.umb.tool.publisher.file.Application "), output);
        }
    }
}
