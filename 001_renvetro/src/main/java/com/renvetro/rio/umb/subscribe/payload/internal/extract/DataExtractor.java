package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import java.util.Map;

/**
 * Reads the configured fields of a message's text.
 */
public interface DataExtractor {

    public RIOMessage createRIOMessage(String msg);

    public Object getField(RIOMessage msg, String keyName, String... lookup);

    public Map<String, Object> allFields(RIOMessage msg);
}
