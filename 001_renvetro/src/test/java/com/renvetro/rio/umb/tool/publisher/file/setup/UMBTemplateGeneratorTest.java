/*
 * Runs the template generator as a separate JVM on the test classpath and checks its exit code,
 * the XSD it writes and the mail it sends. config builds a properties file from the sample plus
 * extra lines, and run launches the process with the given system properties placed before the
 * class name. Each test reads the merged output before it waits on the process. One test starts a
 * local GreenMail SMTP server on port 3125 for the mail step. The other runs error cases that must
 * each exit with status 1 and leave no XSD behind.
 */
package com.renvetro.rio.umb.tool.publisher.file.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generator run as its usage says: on the file publisher's sample XML configuration, with an
 * SMTP server (GreenMail) on this machine.
 */
class UMBTemplateGeneratorTest {

    /**
     * A relative path, resolved against the working directory, so these tests expect to run from a
     * module directory that sits beside the samples folder.
     */
    private static final String SAMPLE = "../samples/file-publisher/xml.properties";

    @TempDir
    File dir;

    /**
     * Writes the sample text, then each extra line, then a final newline into config.properties in
     * the temporary directory, so added mappings such as mapping.6.Active=boolean follow the
     * sample's own lines. Every call overwrites the same file and returns its path. With no extra
     * lines only a newline is appended.
     */
    private String config(final String... extra) throws Exception {
        final File file = new File(dir, "config.properties");
        Files.write(file.toPath(), (new String(Files.readAllBytes(new File(SAMPLE).toPath()), StandardCharsets.UTF_8)
                + String.join("\n", extra) + "\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Builds the command as the java binary, then -cp with the test classpath, then the given -D
     * options, and then the main class name. The options must come before the class name, or the
     * JVM would pass them to main as arguments. Standard error is merged into standard output, so
     * a single read captures everything the process prints.
     */
    private Process run(final String... properties) throws Exception {
        final List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(properties));
        command.add(UMBTemplateGenerator.class.getName());
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void writesTheXsdInFileOrderAfterMailingIt() throws Exception {
        final GreenMail smtp = new GreenMail(new ServerSetup(3125, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            final File out = new File(dir, "out");
            final Process process = run("-DconfigFile=" + config("mapping.6.Active=boolean", "mapping.7.Booked=dateTime",
                    "mapping.8.Fee=decimal"), "-DoutputFolderPath=" + out, "-Dmail.smtp.port=3125");
            // The output is read to the end before waitFor so that the child cannot block on a
            // full pipe; the same text then serves as the assertion message.
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.waitFor(), output);

            // Whitespace between tags is removed so that the expected element sequence can be
            // matched as one string, whatever the indentation.
            final String xsd = new String(Files.readAllBytes(new File(out, "umb_Trade.xsd").toPath()), StandardCharsets.UTF_8)
                    .replaceAll(">\\s+<", "><");
            // The three added mappings, 6 to 8, appear after the sample's five columns in file
            // order, typed boolean, dateTime and decimal. TradeId and Price keep the restrictions
            // that come from the sample configuration.
            assertTrue(xsd.contains("<xsd:element name=\"Trade\"><xsd:complexType><xsd:sequence>"
                    + "<xsd:element name=\"TradeId\" nillable=\"false\"><xsd:simpleType><xsd:restriction base=\"xsd:string\">"
                    + "<xsd:maxLength value=\"10\"/></xsd:restriction></xsd:simpleType></xsd:element>"
                    + "<xsd:element name=\"Symbol\" nillable=\"false\" type=\"xsd:string\"/>"
                    + "<xsd:element name=\"TradeDate\" nillable=\"true\" type=\"xsd:date\"/>"
                    + "<xsd:element name=\"Quantity\" nillable=\"false\" type=\"xsd:int\"/>"
                    + "<xsd:element name=\"Price\" nillable=\"false\"><xsd:simpleType><xsd:restriction base=\"xsd:decimal\">"
                    + "<xsd:totalDigits value=\"10\"/><xsd:fractionDigits value=\"2\"/></xsd:restriction></xsd:simpleType></xsd:element>"
                    + "<xsd:element name=\"Active\" nillable=\"false\" type=\"xsd:boolean\"/>"
                    + "<xsd:element name=\"Booked\" nillable=\"false\" type=\"xsd:dateTime\"/>"
                    + "<xsd:element name=\"Fee\" nillable=\"false\" type=\"xsd:decimal\"/>"
                    + "</xsd:sequence>"), xsd);

            // Exactly one mail must arrive. It goes to a single recipient, its subject names the
            // client key, and its body carries the generated schema.
            final MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("umb-team@localhost", mails[0].getAllRecipients()[0].toString());
            assertTrue(mails[0].getSubject().contains("XSD submission from UMB.SAMPLE.FILE.PUBLISHER"), mails[0].getSubject());
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("name=\"TradeId\""));
        } finally {
            smtp.stop();
        }
    }

    @Test
    void errorPathsExitBeforeTheFileIsWritten() throws Exception {
        final File out = new File(dir, "out");
        final String[][] runs = {
            {"-DoutputFolderPath=" + out},
            // No SMTP server listens on this port: the mail fails and stops the run.
            {"-DconfigFile=" + config(), "-DoutputFolderPath=" + out, "-Dmail.smtp.port=3126"},
            {"-DconfigFile=" + config("mapping.9.Bad=float"), "-DoutputFolderPath=" + out},
        };
        // Only the last run's output is kept, so the message check below applies to the float
        // mapping. Each of the three runs must still exit with 1: the first has no configFile, the
        // second finds no SMTP server on port 3126, and the third maps a column to float.
        String output = null;
        for (String[] properties : runs) {
            final Process process = run(properties);
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, process.waitFor(), output);
        }
        assertTrue(output.contains("Data type(float) is not supported"), output);
        // None of the failing runs may leave an XSD in the output folder, and that includes the
        // run that stopped on the mail failure.
        assertFalse(new File(out, "umb_Trade.xsd").exists());

        // Each of these two files holds only one of the two required keys. Without mapping.root
        // the run asks for the root configuration; without sender.clientKey it asks for the key.
        // Both runs exit with 1.
        Files.write(new File(dir, "empty.properties").toPath(), "sender.clientKey=K\n".getBytes(StandardCharsets.UTF_8));
        final Process noRoot = run("-DconfigFile=" + new File(dir, "empty.properties"), "-DoutputFolderPath=" + out);
        assertTrue(new String(noRoot.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Please provide root configuration"));
        assertEquals(1, noRoot.waitFor());
        Files.write(new File(dir, "nokey.properties").toPath(), "mapping.root=R\n".getBytes(StandardCharsets.UTF_8));
        final Process noKey = run("-DconfigFile=" + new File(dir, "nokey.properties"), "-DoutputFolderPath=" + out);
        assertTrue(new String(noKey.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Please provide sender.clientKey"));
        assertEquals(1, noKey.waitFor());
    }
}
