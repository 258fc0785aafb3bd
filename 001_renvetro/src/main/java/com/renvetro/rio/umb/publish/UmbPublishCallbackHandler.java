package com.renvetro.rio.umb.publish;

import com.renvetro.rio.umb.client.UmbErrorListener;

/**
 * Told, by message id, whether each payload a publisher sent was delivered.
 */
public interface UmbPublishCallbackHandler extends UmbErrorListener {

    public void onPayloadDelivered(String messageId);

    public void onPublishError(String messageId, UmbPublishException e, long timestamp);
}
