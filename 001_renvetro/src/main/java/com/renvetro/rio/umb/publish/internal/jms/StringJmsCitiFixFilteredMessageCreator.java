package com.renvetro.rio.umb.publish.internal.jms;

import com.renvetro.rio.registry.data.PayloadFilterConfiguration;

import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a JMS Message from a CITI FIX string payload, setting filter properties from meta data or the payload.
 */
class StringJmsCitiFixFilteredMessageCreator implements JmsMessageCreator<String> {
    private static final Logger logger = LoggerFactory.getLogger(StringJmsCitiFixFilteredMessageCreator.class);

    /**
     * Control-A Separator.
     */
    private static final char CTRL_A = (char) 0x01;

    /**
     * Equals sign.
     */
    private static final char EQUALS = '=';

    /**
     * Array of raw keys.
     */
    private final String[] rawKeyList;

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
     * Constructor.
     *
     * @param payloadFilterConfiguration The Payload Filter Configuration defining the Text based search suitable for a CITI FIX payload. It must not be <code>null</code>.
     */
    StringJmsCitiFixFilteredMessageCreator(final PayloadFilterConfiguration payloadFilterConfiguration) {
        this.payloadFilterConfiguration = payloadFilterConfiguration;
        // Each entry maps a FIX tag (key) to the JMS property name (value) it fills. The arrays
        // follow the map's iteration order.
        final Set<Map.Entry<String, String>> es = this.payloadFilterConfiguration.getConfiguration().entrySet();
        this.searchKeyList = new String[es.size()];
        this.searchValueList = new String[this.searchKeyList.length];
        this.rawKeyList = new String[this.searchKeyList.length];
        int i = 0;
        for (final Map.Entry<String, String> entry : es) {
            this.rawKeyList[i] = entry.getKey();
            // The leading CTRL-A anchors the match to a whole tag, so searching for tag 5 never
            // hits inside tag 55. For key "5" the search key is CTRL-A + "5=". A tag at the very
            // start of the payload has no leading CTRL-A and is not found.
            this.searchKeyList[i] = CTRL_A + entry.getKey() + EQUALS;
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
        // Only a missing key forces a payload scan. A key present with a null value sets nothing
        // and does not force a scan.
        if (metaData != null) {
            for (int i = 0; i < this.rawKeyList.length; i++) {
                if (metaData.containsKey(this.rawKeyList[i])) {
                    final String value = metaData.get(this.rawKeyList[i]);
                    // Metadata wins over the payload. When two tags map to the same property name,
                    // the first value set is kept.
                    if (message.getStringProperty(this.searchValueList[i]) == null && value != null) {
                        message.setStringProperty(this.searchValueList[i], value);
                    }
                } else {
                    scanPayload = true;
                }
            }
        } else {
            // The message had no metadata, so scan the payload to build the JMS message.
            scanPayload = true;
        }
        // Logged at warn, with the full payload, whenever the metadata lacks any filter key.
        if (metaData != null && scanPayload) {
            logger.warn("createJmsMessage(): Has meta data without complete set of filter criteria for payload {}. Payload introspection required.", payload);
        }
        if (scanPayload) {
            // The payload is to be scanned for values to match the registered filters.
            for (int i = 0; i < this.searchKeyList.length; i++) {
                final String toSearch = this.searchKeyList[i];
                final int startOfTagIndex = payload.indexOf(toSearch);
                if (startOfTagIndex >= 0) {
                    final int startOfValueIndex = startOfTagIndex + toSearch.length();
                    // indexOf gives -1 when no CTRL-A follows, so a final field with no trailing
                    // delimiter is skipped. Example: with key "T", a tag found at index 0 has its
                    // value start at 3. A closing CTRL-A at 6 gives "abc". An empty value gives
                    // "".
                    final int endIndex = payload.indexOf(CTRL_A, startOfValueIndex);
                    if (endIndex > startOfTagIndex) {
                        final String value = payload.substring(startOfValueIndex, endIndex);
                        if (message.getStringProperty(this.searchValueList[i]) == null) {
                            message.setStringProperty(this.searchValueList[i], value);
                        }
                    }
                }
            }
        }
        return message;
    }
}
