package com.renvetro.rio.umb.publish.internal.solace;

import com.renvetro.rio.registry.data.PayloadFilterConfiguration;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Topic;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
 * Creates Solace Topics for publishing messages, based on determination of meta data hopefully extracted by the Control entity producing the event.
 * 
 * This implementation uses a predetermined set of criteria and a corresponding XPath to find the value to add to the topic.
 */
public class StringSolaceXmlFilteredTopicCreator implements TopicCreator<String> {
    private static final char TOPIC_SEPARATOR = '/';

    private static final Logger logger = LoggerFactory.getLogger(StringSolaceXmlFilteredTopicCreator.class);

    private static final char CTRL_A = (char) 1;
    private static final char EQUALS = '=';
    private static final String DEFAULT_VALUE = "RIO_UMB_DEFAULT_VALUE";

    // the list of filter keys, in the order they are added to the topic
    private final String[] searchKeyList;

    // the XPath expressions used to look up the value for the corresponding key in the payload
    private final String[] searchValueList;

    private final PayloadFilterConfiguration payloadFilterConfiguration;
    private final String baseTopicName;

    // according to the docs this thread local will initialise the object for the first call of the get on each thread
    private final ThreadLocal<DocumentBuilderFactory> localDocumentBuilderFactory = new ThreadLocal<DocumentBuilderFactory>() {
        @Override
        protected DocumentBuilderFactory initialValue() {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // payloads must not be able to pull in external entities or DTDs
            try {
                // If the parser does not support one of these features, only a warning is logged
                // and the factory is still used with its remaining settings.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                logger.warn("Unable to disable external entity processing for the DocumentBuilderFactory.", e);
            }
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);

            return factory;
        }
    };

    // belt and braces: initialise the doc builder per thread
    private final ThreadLocal<DocumentBuilder> localDocumentBuilder = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            DocumentBuilder docBuilder = null;

            try {
                // On failure this returns null and the value stays cached for this thread. Every
                // later call on this thread then skips the XPath lookup, and all unresolved
                // segments keep the default.
                docBuilder = localDocumentBuilderFactory.get().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                logger.warn("Unable to create DocumentBuilder due to internal configuration failure.", e);
            }

            return docBuilder;
        }
    };

    // xpath classes are also not thread safe
    // according to the docs this thread local will initialise the object for the first call of the get on each thread
    private final ThreadLocal<XPathFactory> localXPathFactory = new ThreadLocal<XPathFactory>() {
        @Override
        protected XPathFactory initialValue() {
            return XPathFactory.newInstance();
        }
    };

    private final ThreadLocal<XPath> localXPath = new ThreadLocal<XPath>() {
        @Override
        protected XPath initialValue() {
            return localXPathFactory.get().newXPath();
        }
    };

    /**
     * Each entry pairs a filter key with its XPath expression. Topic segment order follows the
     * iteration order of the configuration map.
     */
    StringSolaceXmlFilteredTopicCreator(final String baseTopicName, final PayloadFilterConfiguration payloadFilterConfiguration) {
        this.baseTopicName = baseTopicName;
        this.payloadFilterConfiguration = payloadFilterConfiguration;

        Set<Map.Entry<String, String>> es = this.payloadFilterConfiguration.getConfiguration().entrySet();

        searchKeyList = new String[es.size()];
        searchValueList = new String[searchKeyList.length];

        int i = 0;
        for (Map.Entry<String, String> entry : es) {
            // each key searchKeyList[ndx] is paired with the XPath searchValueList[ndx] used to find its value in the payload
            searchKeyList[i] = entry.getKey();
            searchValueList[i] = entry.getValue();
            i++;
        }
    }

    @Override
    public final Topic createTopic(final String payload, final Map<String, String> metaData) {
        if (payload == null) {
            throw new IllegalArgumentException("Cannot create a JMS Message for a null payload.");
        }
        // An empty string cannot be parsed as XML, so it is rejected before parsing.
        if (payload.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a JMS Message for an empty payload.");
        }

        final String topicName = getTopicName(payload, metaData);
        return JCSMPFactory.onlyInstance().createTopic(topicName);
    }

    // this is public to simplify testing
    public final String getTopicName(final String payload, final Map<String, String> metaData) {
        // keeping a map allows us to associate each desired value originally as the mapping is placed into the metadata map
        // or through application of defaults or XPath lookups into the payload.
        // using a LinkedHashMap allows us to keep the keys in the same order in which replacements were added,
        // yet search by key as we sweep through the search keys in sequence if meta-data was not supplied
        final Map<String, String> mapping = new LinkedHashMap<String, String>(searchKeyList.length);

        // flag used to indicate we need to parse the payload because we may get at least one value still using the default
        boolean scanPayload = false;

        if (metaData != null) {
            for (String element : searchKeyList) {
                if (metaData.containsKey(element)) {
                    final String value = metaData.get(element);

                    // if already added, ignore this search key
                    // if no value provided, ignore
                    // (this allows stuff in the meta data map that we are not interested in)
                    if (mapping.containsKey(element) == false) {
                        if (value != null) {
                            // if the meta data has a null value for a key, skip this step
                            mapping.put(element, value);
                        }
                    }
                } else {
                    scanPayload = true;
                    // A key missing from the meta data starts as the default. It is replaced only
                    // if the payload parses and its XPath evaluates.
                    mapping.put(element, DEFAULT_VALUE);
                }
            }
        } else {
            // if meta data completely absent, all values must be introspected from the payload or defaulted if missing
            scanPayload = true;

            // ensure all keys in the search key list will default
            for (String element : searchKeyList) {
                mapping.put(element, DEFAULT_VALUE);
            }
        }

        // possible that we get meta data without full set of filter criteria. If so, change to scan payload
        if ((metaData != null) && scanPayload) {
            // This warning logs the whole payload.
            logger.warn("createJmsMessage(): Has meta data without complete set of filter criteria for payload {}. Payload introspection required.", payload);
        }

        // get a document and try to run the supplied XPath for each key still using the default value
        if (localDocumentBuilder.get() != null) {
            if (scanPayload) {
                final DocumentBuilder builder = localDocumentBuilder.get();
                final InputSource is = new InputSource(new StringReader(payload));

                try {
                    // The payload is parsed once per call, and only when at least one key still
                    // needs a value.
                    final Document doc = builder.parse(is);

                    for (int i = 0; i < searchKeyList.length; i++) {
                        String previousValue = mapping.get(searchKeyList[i]);
                        // Keys whose values came from the meta data are not looked up again.
                        if (DEFAULT_VALUE.equals(previousValue)) {
                            // try to find by running XPath expression
                            final String xPathQuery = searchValueList[i];
                            try {
                                // The expression is compiled on every call for every unresolved
                                // key. A bad expression affects only its own key, because the loop
                                // continues.
                                final XPathExpression expr = localXPath.get().compile(xPathQuery);
                                // evaluate returns the string value of the result. An XPath that
                                // matches no node yields "", which replaces the default and
                                // produces an empty segment, as in "base//x".
                                final String result = expr.evaluate(doc);
                                if (result != null) {
                                    mapping.put(searchKeyList[i], result);
                                }
                            } catch (XPathExpressionException e) {
                                // Publication will continue, but publication topic is likely to have used defaults for each trapped by the exception
                                logger.warn("createJmsMessage(): Unable to compile Xpath query expression {}. Exception details: {}", new String[] { xPathQuery,
                                        e.getMessage() }, e);
                            }
                        }
                    }
                } catch (SAXException e) {
                    // Publication will continue, but publication topic is likely to have used defaults for all values
                    logger.warn("createJmsMessage(): Unable to parse payload as XML: {}. Exception details: {}", new String[] { payload, e.getMessage() }, e);
                } catch (IOException e) {
                    // Publication will continue, but publication topic is likely to have used defaults for all values
                    logger.warn("createJmsMessage(): Unable to create Document from payload: {}. Exception details: {}", new String[] { payload, e.getMessage() },
                            e);
                }
            }
        }

        // all values determined: build the topic name
        final StringBuilder sb = new StringBuilder(baseTopicName);
        // Example: base "a/b" and mapping {region=EU, desk=RIO_UMB_DEFAULT_VALUE} give
        // "a/b/EU/RIO_UMB_DEFAULT_VALUE".
        for (String value : mapping.values()) {
            sb.append(TOPIC_SEPARATOR).append(value);
        }

        return sb.toString();
    }
}
