package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import org.w3c.dom.Document;

/**
 * A message parsed once by a DataExtractor, so that its fields can be read many times.
 */
public interface RIOMessage {

    /**
     * @return the parsed XML document, or null for a message that is not XML.
     */
    public Document getDocument();
}
