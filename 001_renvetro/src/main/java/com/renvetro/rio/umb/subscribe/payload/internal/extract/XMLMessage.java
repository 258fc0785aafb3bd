package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import org.w3c.dom.Document;

/**
 * An XML message held as its parsed document.
 */
public class XMLMessage implements RIOMessage {

    private final Document document;

    public XMLMessage(final Document document) {
        this.document = document;
    }

    @Override
    public Document getDocument() {
        return document;
    }
}
