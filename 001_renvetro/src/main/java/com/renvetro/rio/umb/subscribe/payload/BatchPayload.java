package com.renvetro.rio.umb.subscribe.payload;

import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.exception.UmbPayloadCommitException;

/**
 * A payload whose commit also commits every payload received before it.
 */
public interface BatchPayload<T> extends Payload<T> {

    public void commitAll() throws UmbPayloadCommitException;
}
