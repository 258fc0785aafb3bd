package com.renvetro.rio.umb.publish;

import com.renvetro.rio.umb.client.UmbClient;

import java.util.List;
import java.util.Map;

/**
 * A UMB client that publishes payloads of type {@code T}, optionally with metadata.
 *
 * @param <T> The type of the payload.
 */
public interface UmbPublisher<T> extends UmbClient {

    /**
     * Metadata keys that a publisher fills in itself.
     */
    public enum Key {
        MESSAGE_ID
    }

    public void publish(T payload) throws UmbPublishException;

    public void publish(T payload, Map<String, String> metaData) throws UmbPublishException;

    public void publish(List<T> payloads) throws UmbPublishException;

    public void publish(Map<T, Map<String, String>> payloadToMetaData) throws UmbPublishException;
}
