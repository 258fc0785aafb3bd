package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import com.renvetro.ocean.fix.CitiFixMessage;
import com.renvetro.ocean.fix.CitiFixMessage2;
import com.renvetro.ocean.fix.RepeatingGroupDef;
import com.renvetro.ocean.fix.RepeatingGroupDefnLoader;
import com.renvetro.ocean.fix.TagValue;
import com.renvetro.ocean.fix.parser.rg.embedded.EmbeddedRepetitionGroupParser;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.data.expansion.XPathEntity;
import com.renvetro.rio.registry.data.expansion.XPathSourceField;
import com.renvetro.rio.umb.exception.ConfigurationException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Extracts field values from FIX message payloads (SOH-separated tag=value pairs). Each configured
 * field names a tag, or a super tag through repeating groups such as /453[452='3']/448; the
 * repeating groups are defined in the classpath resource named by the configuration's spec.
 */
public class FIXPayloadExtractor implements DataExtractor {

    private static final String SOH = "\u0001";

    /** Field key (as XMLPayloadExtractor names static fields) to its tag or super tag. */
    private final Map<String, String> fieldExpressions = new LinkedHashMap<String, String>();
    private final EmbeddedRepetitionGroupParser parser = new EmbeddedRepetitionGroupParser(true);
    private final Set<String> repeatingGroupTags;

    public FIXPayloadExtractor(final XPathConfiguration config, final String spec) {
        if (config.getEntities() != null) {
            for (XPathEntity entity : config.getEntities()) {
                for (XPathSourceField field : entity.getSrcFields()) {
                    final String key = entity.isDefault() ? field.getName() : entity.getName() + "." + field.getName();
                    fieldExpressions.put(key, field.getFirstExpression());
                }
            }
        }

        if (spec != null && !spec.trim().isEmpty()) {
            final InputStream stream = FIXPayloadExtractor.class.getResourceAsStream("/" + spec.trim());
            if (stream == null) {
                throw new ConfigurationException("The repeating group definitions were not found on the classpath= " + spec);
            }
            for (RepeatingGroupDef def : new RepeatingGroupDefnLoader().loadRepeatingGroupDef(stream).values()) {
                parser.addRepetitionGroup(def.getRepetitionGroup(), def.getCountTag(), def.getRowStartTag(),
                        new HashSet<String>(Arrays.asList(def.getMemberTags())), def.getParentGroup());
            }
        }
        repeatingGroupTags = parser.getRepetitionGroupTags();
    }

    @Override
    public RIOMessage createRIOMessage(final String msg) {
        if (msg == null) {
            return null;
        }

        final CitiFixMessage message = new CitiFixMessage();
        message.append(msg);
        final List<TagValue<String, String>> groupTags = new ArrayList<TagValue<String, String>>();
        for (String pair : msg.split(SOH)) {
            final int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            final String tag = pair.substring(0, eq).trim();
            final String value = pair.substring(eq + 1);
            if (repeatingGroupTags.contains(tag)) {
                groupTags.add(new FixTagValue(tag, value));
            } else {
                message.put(tag, value);
            }
        }

        @SuppressWarnings("unchecked")
        final TagValue<String, String>[] tagValues = groupTags.toArray(new TagValue[0]);
        return new FIXMessage((CitiFixMessage2) parser.parse(message, tagValues));
    }

    /**
     * A key that is not configured is read as a tag or super tag itself.
     */
    @Override
    public Object getField(final RIOMessage msg, final String keyName, final String... lookup) {
        return ((FIXMessage) msg).message.get(fieldExpressions.getOrDefault(keyName, keyName));
    }

    @Override
    public Map<String, Object> allFields(final RIOMessage msg) {
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (String key : fieldExpressions.keySet()) {
            fields.put(key, getField(msg, key));
        }
        return fields;
    }

    private static final class FIXMessage implements RIOMessage {
        private final CitiFixMessage2 message;

        FIXMessage(final CitiFixMessage2 message) {
            this.message = message;
        }

        @Override
        public Document getDocument() {
            return null;
        }
    }

    private static final class FixTagValue implements TagValue<String, String> {
        private final String tag;
        private final String value;

        FixTagValue(final String tag, final String value) {
            this.tag = tag;
            this.value = value;
        }

        @Override
        public String tag() {
            return tag;
        }

        @Override
        public String value() {
            return value;
        }
    }
}
