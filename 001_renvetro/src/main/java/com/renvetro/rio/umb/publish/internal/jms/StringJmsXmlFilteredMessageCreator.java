/*
 * Builds a JMS text message from an XML payload and sets one string property for each configured
 * filter name. It first copies values from metadata under the same key. If metadata is null or
 * lacks any filter key, it parses the payload and evaluates each filter's XPath expression,
 * setting only properties still unset. Parser and XPath objects are created lazily per thread
 * through `ThreadLocal`s, because `DocumentBuilder` and `XPath` instances are not thread-safe.
 */
package com.renvetro.rio.umb.publish.internal.jms;

import com.renvetro.rio.registry.data.PayloadFilterConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates a JMS Message from an XML string payload, setting filter properties from meta data or XPath queries on the payload.
 */
class StringJmsXmlFilteredMessageCreator implements JmsMessageCreator<String> {
    private static final Logger logger = LoggerFactory.getLogger(StringJmsXmlFilteredMessageCreator.class);

    /**
     * Array of search keys.
     */
    private final String[] searchKeyList;

    /**
     * Array of search values.
     */
    private final String[] searchValueList;

    /**
     * The Payload Filter Configuration.
     */
    private final PayloadFilterConfiguration payloadFilterConfiguration;

    /**
     * Thread local storage for a reusable {@link DocumentBuilderFactory}.
     */
    private final ThreadLocal<DocumentBuilderFactory> localDocumentBuilderFactory = new ThreadLocal<DocumentBuilderFactory>() {
        @Override
        protected DocumentBuilderFactory initialValue() {
            // The three features are set inside one `try`. If the first unsupported feature
            // throws, the features after it are skipped. The factory is still returned.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Payloads are untrusted: never resolve external entities or external DTDs.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (final ParserConfigurationException e) {
                logger.warn("Unable to disable external entity resolution on the DocumentBuilderFactory.", e);
            }
            factory.setXIncludeAware(false);
            return factory;
        }
    };

    /**
     * Thread local storage for a reusable {@link DocumentBuilder}.
     */
    private final ThreadLocal<DocumentBuilder> localDocumentBuilder = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            // A null return is stored as this thread's value, so `get()` keeps returning null
            // without retrying. `createJmsMessage` then never scans the payload on that thread.
            DocumentBuilder docBuilder = null;
            try {
                docBuilder = localDocumentBuilderFactory.get().newDocumentBuilder();
            } catch (final ParserConfigurationException e) {
                logger.warn("Unable to create DocumentBuilder due to internal configuration failure.", e);
            }
            return docBuilder;
        }
    };

    /**
     * Thread local storage for a reusable {@link XPathFactory}.
     */
    private final ThreadLocal<XPathFactory> localXPathFactory = new ThreadLocal<XPathFactory>() {
        @Override
        protected XPathFactory initialValue() {
            return XPathFactory.newInstance();
        }
    };

    /**
     * Thread local storage for a reusable {@link XPath}.
     */
    private final ThreadLocal<XPath> localXPath = new ThreadLocal<XPath>() {
        @Override
        protected XPath initialValue() {
            // Each thread's `XPath` comes from that same thread's factory.
            return localXPathFactory.get().newXPath();
        }
    };

    /**
     * Constructor.
     *
     * @param payloadFilterConfiguration The Payload Filter Configuration defining the XML search. It must not be <code>null</code>.
     */
    StringJmsXmlFilteredMessageCreator(final PayloadFilterConfiguration payloadFilterConfiguration) {
        this.payloadFilterConfiguration = payloadFilterConfiguration;
        // The configuration map must be non-null. Each key becomes a property name and its value
        // the XPath that fills it. For example, the entry tradeId → /trade/id gives
        // `searchKeyList[0]` = "tradeId" and `searchValueList[0]` = "/trade/id". The two arrays
        // stay index-aligned in map iteration order.
        final Set<Map.Entry<String, String>> es = this.payloadFilterConfiguration.getConfiguration().entrySet();
        this.searchKeyList = new String[es.size()];
        this.searchValueList = new String[this.searchKeyList.length];
        int i = 0;
        for (final Map.Entry<String, String> entry : es) {
            this.searchKeyList[i] = entry.getKey();
            this.searchValueList[i] = entry.getValue();
            i++;
        }
    }

    @SuppressWarnings("squid:S134")
    @Override
    public final Message createJmsMessage(final Session session, final String payload, final Map<String, String> metaData) throws JMSException {
        if (payload == null) {
            throw new IllegalArgumentException("Cannot create a JMS Message for a null payload.");
        }
        if (payload.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a JMS Message for an empty payload.");
        }
        final Message message = session.createTextMessage(payload);

        // Set the JMS properties used for subscription selecting
        boolean scanPayload = false;
        if (metaData != null) {
            // Any key absent from metadata forces a payload scan, even when the other keys were
            // found. A key present with a null value sets nothing and does not force a scan.
            for (final String element : this.searchKeyList) {
                if (metaData.containsKey(element)) {
                    final String value = metaData.get(element);
                    if (message.getStringProperty(element) == null && value != null) {
                        message.setStringProperty(element, value);
                    }
                } else {
                    scanPayload = true;
                }
            }
        } else {
            // The message had no metadata, so scan the payload to build the JMS message.
            scanPayload = true;
        }
        if (metaData != null && scanPayload) {
            logger.info("createJmsMessage(): Has meta data without complete set of filter criteria for payload {}. Payload introspection required.", payload);
        }
        // The first `get()` on a thread builds its factory and document builder. The payload is
        // parsed only if that succeeded and a scan is needed.
        if (this.localDocumentBuilder.get() != null && scanPayload) {
            // The payload is to be scanned for values to match the registered filters.
            final InputSource is = new InputSource(new StringReader(payload));
            try {
                // The payload is parsed once. Every expression is then compiled and evaluated
                // against that one document on each call.
                final  Document doc = this.localDocumentBuilder.get().parse(is);
                for (int i = 0; i < this.searchKeyList.length; i++) {
                    final String xPathQuery = this.searchValueList[i];
                    try {
                        final XPathExpression expr = this.localXPath.get().compile(xPathQuery);
                        // Under XPath string conversion, a query that matches no node yields an
                        // empty string rather than null, so the property is then set to "".
                        final String result = expr.evaluate(doc);
                        if (result != null) {
                            // Values already copied from metadata take precedence over XPath
                            // results.
                            if (message.getStringProperty(this.searchKeyList[i]) == null) {
                                message.setStringProperty(this.searchKeyList[i], result);
                            }
                        }
                    } catch (final XPathExpressionException e) {
                        // An invalid expression skips only its own filter; the loop continues with
                        // the next one.
                        logger.warn("createJmsMessage(): Unable to compile Xpath query expression {}. Exception details: {}", xPathQuery, e.getMessage(), e);
                    }
                }
            } catch (final SAXException e) {
                // If the payload is not well-formed XML, every property still unset stays unset,
                // and the message is returned anyway.
                logger.warn("createJmsMessage(): Unable to parse payload as XML: {}. Exception details: {}", payload, e.getMessage(), e);
            } catch (final IOException e) {
                logger.warn("createJmsMessage(): Unable to create Document from payload: {}. Exception details: {}", payload, e.getMessage(), e);
            }
        }
        // The message is returned whether or not the scan ran or succeeded, so it may carry only
        // some of the filter properties.
        return message;
    }
}
