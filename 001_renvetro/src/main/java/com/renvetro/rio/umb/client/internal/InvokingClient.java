/*
 * Gathers details about the running process and marshals them with JAXB as an
 * invoking-client-details XML document. initialise() fills the fields and returns this, so it must
 * be called before serialise(). It reads the version and build-time attributes from the manifest
 * of the JAR holding this class, along with JVM, operating system and user system properties and
 * the canonical host name. A field stays null when its source is absent or its lookup fails, and
 * the nillable mappings keep those nulls visible in the XML.
 */
package com.renvetro.rio.umb.client.internal;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field access binds the private fields directly, so the getters play no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "invoking-client-details")
public final class InvokingClient {

    private static final Logger logger = LoggerFactory.getLogger(InvokingClient.class);

    /**
     * Names of the main manifest attributes read to fill umbVersion and umbBuildTime.
     */
    private static final String MANIFEST_ATTRIBUTE_UMB_VERSION = "Implementation-Version";
    private static final String MANIFEST_ATTRIBUTE_BUILD_TIME = "Built-At";

    /**
     * Because the element is nillable, a null field is written as an element marked xsi:nil
     * instead of being left out.
     */
    @XmlElement(name = "umb-version", required = true, nillable = true)
    private String umbVersion;

    @XmlElement(name = "umb-build-time", required = true, nillable = true)
    private String umbBuildTime;

    @XmlElement(name = "java-vm-name", required = true, nillable = true)
    private String javaVmName;

    @XmlElement(name = "java-runtime-version", required = true, nillable = true)
    private String javaRuntimeVersion;

    @XmlElement(name = "os-name", required = true, nillable = true)
    private String osName;

    @XmlElement(name = "os-version", required = true, nillable = true)
    private String osVersion;

    @XmlElement(name = "os-architecture", required = true, nillable = true)
    private String osArchitecture;

    @XmlElement(name = "host-name", required = true, nillable = true)
    private String hostname;

    @XmlElement(name = "user-name", required = true, nillable = true)
    private String userName;

    @XmlElement(name = "user-language", required = true, nillable = true)
    private String userLanguage;

    @XmlElement(name = "user-timezone", required = true, nillable = true)
    private String userTimeZone;


    public final String getUmbVersion() {
        return umbVersion;
    }

    public final String getUmbBuildTime() {
        return umbBuildTime;
    }

    public final String getJavaVmName() {
        return javaVmName;
    }

    public final String getJavaRuntimeVersion() {
        return javaRuntimeVersion;
    }

    public final String getOsName() {
        return osName;
    }

    public final String getOsVersion() {
        return osVersion;
    }

    public final String getOsArchitecture() {
        return osArchitecture;
    }

    public final String getHostname() {
        return hostname;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getUserLanguage() {
        return userLanguage;
    }

    public final String getUserTimeZone() {
        return userTimeZone;
    }


    /**
     * JAXB needs this no-argument constructor, and every field stays null until initialise runs.
     */
    public InvokingClient() {
        super();
    }

    public InvokingClient initialise() {

        // Locates this class's own .class resource. Inside a JAR its path looks like
        // "file:/libs/umb.jar!/com/renvetro/rio/umb/client/internal/InvokingClient.class".
        final URL location = getClass().getResource('/' + getClass().getName().replace(".", "/") + ".class");
        // When the class resource cannot be found, umbVersion and umbBuildTime both stay null.
        if (location != null) {
            // Decoding turns escapes back into characters so the path can be opened as a file; for
            // example, "my%20libs" becomes "my libs".
            final String classPath = decodeQuietly(location.getPath());

            /*
             * Is the Class packaged into a JAR?
             */
            if (classPath.indexOf(".jar!") != -1) {
                // The path is cut at the last '!' and then the "file:" prefix is removed. For
                // example, "file:/libs/umb.jar!/com/.../InvokingClient.class" becomes
                // "/libs/umb.jar".
                String jarPath = classPath.substring(0, classPath.lastIndexOf('!'));
                if (jarPath.startsWith("file:")) {
                    jarPath = jarPath.substring("file:".length());
                }

                JarInputStream jis = null;
                try {
                    jis = new JarInputStream(new BufferedInputStream(new FileInputStream(jarPath)));
                    // A JAR without a manifest gives null here, which leaves both manifest values
                    // null.
                    final Manifest manifest = jis.getManifest();

                    if (manifest != null) {
                        umbVersion = manifest.getMainAttributes().getValue(MANIFEST_ATTRIBUTE_UMB_VERSION);
                        umbBuildTime = manifest.getMainAttributes().getValue(MANIFEST_ATTRIBUTE_BUILD_TIME);
                    }
                } catch (IOException e) {
                    // On a read failure the version holds "FAIL:" plus the path it tried, so the
                    // serialised output shows which file could not be read.
                    umbVersion = "FAIL:" + jarPath;
                    logger.debug("Failed extracting UMB JAR Manifest details. ", e);
                } finally {
                    // Closing the JarInputStream also closes the buffered and file streams it
                    // wraps, and a failure to close is only logged.
                    if (jis != null) {
                        try {
                            jis.close();
                        } catch (IOException e) {
                            logger.debug("Failed closing the UMB JAR InputStream. ", e);
                            // Swallow.
                        }
                    }
                }
            }
            else {
                // Classes loaded from a directory instead of a JAR record "NO_JAR:" plus the
                // decoded path, and the build time stays null.
                umbVersion = "NO_JAR:" + classPath;
            }
        }

        // System.getProperty returns null for an unset property, which is marshalled as a nil
        // element.
        javaVmName = System.getProperty("java.vm.name");
        javaRuntimeVersion = System.getProperty("java.runtime.version");

        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        osArchitecture = System.getProperty("os.arch");

        userName = System.getProperty("user.name");
        userLanguage = System.getProperty("user.language");
        userTimeZone = System.getProperty("user.timezone");

        try {
            // If the local host cannot be resolved, hostname stays null and the failure is only
            // logged.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.debug("Failed determining the running Host Name. ", e);
        }

        return this;
    }

    /**
     * Returns null when marshalling fails, so callers must handle a missing result.
     */
    public String serialise() {
        String serialised = null;

        try {
            final StringWriter w = new StringWriter();
            JAXB.marshal(this, w);
            serialised = w.toString();
        } catch (final DataBindingException e) {
            logger.debug("Failed to determine Invoking Client Details.", e);
        }

        return serialised;
    }


    /**
     * Returns null if UTF-8 decoding is unsupported; URLDecoder also turns '+' into a space.
     */
    private static String decodeQuietly(final String encodedUrl) {

        String decoded = null;

        try {
            decoded = URLDecoder.decode(encodedUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("Failed decoding the URL= {}", encodedUrl, e);
        }

        return decoded;
    }
}
