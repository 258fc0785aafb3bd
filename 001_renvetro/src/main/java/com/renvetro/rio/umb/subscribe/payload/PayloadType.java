package com.renvetro.rio.umb.subscribe.payload;

/**
 * What a message handler receives: the plain content (NORMAL), a Payload acknowledged on return
 * (AUTO), an IndividualPayload committed one by one, or a BatchPayload committed together.
 */
public enum PayloadType {
    NORMAL, AUTO, INDIVIDUAL, BATCH
}
