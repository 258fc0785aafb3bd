package com.renvetro.rio.umb.subscribe.payload;

import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.exception.UmbPayloadCommitException;

/**
 * A payload that the handler commits itself.
 */
public interface IndividualPayload<T> extends Payload<T> {

    public void commit() throws UmbPayloadCommitException;
}
