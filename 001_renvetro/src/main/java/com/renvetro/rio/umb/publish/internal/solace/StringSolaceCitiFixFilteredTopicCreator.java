package com.renvetro.rio.umb.publish.internal.solace;

import com.renvetro.rio.registry.data.PayloadFilterConfiguration;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Topic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Solace Topics for publishing messages, based on determination of meta data hopefully extracted by the Control entity producing the event.
 * 
 * This implementation uses the &lt;SOH&gt;....tag...=value&lt;SOH&gt;construct typical of a FIX
 * message to search for a predetermined set of criteria to add to the topic.
 */
public class StringSolaceCitiFixFilteredTopicCreator implements TopicCreator<String> {
    private static final char TOPIC_SEPARATOR = '/';

    private static final Logger logger = LoggerFactory.getLogger(StringSolaceCitiFixFilteredTopicCreator.class);

    private static final char CTRL_A = (char) 1;
    private static final char EQUALS = '=';
    private static final String DEFAULT_VALUE = "RIO_UMB_DEFAULT_VALUE";

    // the list of tags taken from the filter configuration
    private final String[] rawKeyList;

    // a list containing a prefix of ctrl-a added to the beginning of the raw key list, and equals added to the end
    private final String[] searchKeyList;

    // the list of values from the raw key list, added to the desired topic. After creation it contains the value supplied in the payload, or set to the default
    // indicator.
    private final String[] searchValueList;

    private final PayloadFilterConfiguration payloadFilterConfiguration;
    private final String baseTopicName;

    /**
     * Each configured entry (tag, topic value) becomes three parallel arrays sharing one index.
     * Topic segment order follows the iteration order of the configuration map.
     */
    StringSolaceCitiFixFilteredTopicCreator(final String baseTopicName, final PayloadFilterConfiguration payloadFilterConfiguration) {
        this.baseTopicName = baseTopicName;
        this.payloadFilterConfiguration = payloadFilterConfiguration;

        Set<Map.Entry<String, String>> es = this.payloadFilterConfiguration.getConfiguration().entrySet();

        searchKeyList = new String[es.size()];
        searchValueList = new String[searchKeyList.length];

        rawKeyList = new String[searchKeyList.length];

        int i = 0;
        for (Map.Entry<String, String> entry : es) {
            // used to search for the key and determine its position in the payload
            rawKeyList[i] = entry.getKey();
            // A tag only matches when it is preceded by SOH. A field at the very start of the
            // payload, with no leading SOH, is never found.
            searchKeyList[i] = CTRL_A + entry.getKey() + EQUALS;

            // used to index into the topic added to the topic segment. After searching the searchKeyList[ndx] the corresponding
            // searchValueList[ndx] should contain either the default value (if not found in payload), or the value (if found in payload)
            // This means multiple keys having the same value only add them once to the topic.
            searchValueList[i] = entry.getValue();
            i++;
        }
    }

    @Override
    public final Topic createTopic(final String payload, final Map<String, String> metaData) {
        if (payload == null) {
            throw new IllegalArgumentException("Cannot create a JMS Message for a null payload.");
        }
        // An empty payload could never contain a tag, so it is rejected just like null.
        if (payload.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a JMS Message for an empty payload.");
        }

        final String topicName = getTopicName(payload, metaData);
        return JCSMPFactory.onlyInstance().createTopic(topicName);
    }

    // this is public to simplify testing
    public final String getTopicName(final String payload, final Map<String, String> metaData) {
        // keeping a map allows us to associate each desired value originally as the mapping is placed into the metadata map
        // or through application of defaults or lookups into FIX message.
        // using a LinkedHashMap allows us to keep the keys in the same order in which replacements were added,
        // yet search by key as we sweep through the search keys in sequence if meta-data was not supplied
        final Map<String, String> mapping = new LinkedHashMap<String, String>(rawKeyList.length);

        // flag used to indicate we need to parse the payload because we may get at least one value still using the default
        boolean scanPayload = false;

        if (metaData != null) {
            for (int i = 0; i < rawKeyList.length; i++) {
                if (metaData.containsKey(rawKeyList[i])) {
                    final String value = metaData.get(rawKeyList[i]);

                    // if already added, then the value in the map is the value used in the payload. 
                    // ignore these keys in order to remove duplicate payload key and values. 
                    // This also handles cases where no value is passed at all.
                    // Note that we do not handle cases where meta data contains a different value for the same raw key.
                    if (mapping.containsKey(searchValueList[i]) == false) {
                        if (value != null) {
                            // if the meta data has a null value for a key, skip this step
                            mapping.put(searchValueList[i], value);
                        }
                    }
                } else {
                    scanPayload = true;
                    // A tag missing from the meta data starts as the default, and the payload scan
                    // below may replace it.
                    mapping.put(searchValueList[i], DEFAULT_VALUE);
                }
            }
        } else {
            // if meta data completely absent, all values must be introspected from the payload or defaulted if missing
            scanPayload = true;

            // ensure all entries in the search value list will default
            for (String element : searchValueList) {
                mapping.put(element, DEFAULT_VALUE);
            }
        }

        // possible that we get meta data without full set of filter criteria. If so, change to scan payload
        if ((metaData != null) && scanPayload) {
            // This warning logs the whole payload.
            logger.warn("createJmsMessage(): Has meta data without complete set of filter criteria for payload {}. Payload introspection required.", payload);
        }

        // if meta data didn't provide all the defaults, examine the payload to get values from the payload
        // or fall back to default value
        if (scanPayload) {
            for (int i = 0; i < searchKeyList.length; i++) {
                String previousValue = mapping.get(searchValueList[i]);
                // Only segments still holding the default are searched, so values from the meta
                // data take precedence over the payload.
                if (DEFAULT_VALUE.equals(previousValue)) {
                    // try to find from within the FIX message
                    String toSearch = searchKeyList[i];
                    final int startOfTagIndex = payload.indexOf(toSearch);
                    if (startOfTagIndex >= 0) {
                        int startOfValueIndex = startOfTagIndex + toSearch.length();
                        // The value runs up to the next SOH. If no SOH follows, indexOf returns
                        // -1, the test below fails, and the default stays. Example: with key
                        // SOH+"55=" and payload "...SOH 55=IBM SOH...", the value is "IBM".
                        int endIndex = payload.indexOf(CTRL_A, startOfValueIndex);
                        if (endIndex > startOfTagIndex) {
                            // Found it
                            String value = payload.substring(startOfValueIndex, endIndex);
                            mapping.put(searchValueList[i], value);
                        }
                    }
                }
            }
        }

        // all values determined: build the topic name
        final StringBuilder sb = new StringBuilder(baseTopicName);
        // Example: base "a/b" and mapping {SYM=IBM, SIDE=RIO_UMB_DEFAULT_VALUE} give
        // "a/b/IBM/RIO_UMB_DEFAULT_VALUE".
        for (String value : mapping.values()) {
            sb.append(TOPIC_SEPARATOR).append(value);
        }

        return sb.toString();
    }
}
