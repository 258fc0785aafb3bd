package com.renvetro.rio.umb.subscribe;

import com.renvetro.rio.umb.client.UmbErrorListener;

/**
 * Handles the payloads (T) received by a UMB Subscription. A Transport-specific
 * Subscriber converts the received messages to the matching payload type
 * before they are handed to the Message Handler.
 * 
 * <p>See {@link UmbMessageHandlerFactory#create(java.util.Map) create(Map)}.</p>
 * 
 * @see com.renvetro.rio.umb.client.UmbErrorListener
 * @see com.renvetro.rio.registry.data.Configuration Configuration
 *
 */
public interface UmbMessageHandler< T > extends UmbErrorListener
{
    /**
     * Processes the deserialised payload.
     * 
     * @param payload The deserialised payload.
     * 
     * @see com.renvetro.rio.umb.subscribe.UmbMessageHandler#onConnectionError(Exception)
     * @see com.renvetro.rio.umb.subscribe.UmbMessageHandler#onApplicationError(Object, RuntimeException)
     */
    public void onPayload( T payload );

    /**
     * Notifies the Message Handler of the processing error.
     * 
     * @param payload The message payload.
     * @param exception The failure.
     */
    public void onApplicationError( T payload, RuntimeException exception );

    /**
     * Notifies the Message Handler of the connectivity error.
     * 
     * @param e The exception that caused the failure.
     */
    @Override
    public void onConnectionError( Exception e );

}
