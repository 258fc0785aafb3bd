package com.renvetro.rio.umb.subscribe;

import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.exception.MessageHandlerCreationException;

import java.util.Map;

/**
 * Factory for UMB Message Handlers.
 * 
 * @param <T> The payload type for which this factory can instantiate handlers
 * 
 */
public interface UmbMessageHandlerFactory< T >
{
    /**
     * Instantiates a Message Handler suitable for consuming and processing 
     * payloads using the specified Registry properties, if available.
     * 
     * @param properties The properties from the Registry that can be used to 
     *                   configure the received Message Handler.
     * 
     * @return An instantiated Message Handler to consume and process the 
     *         Transport-specific Payload.
     * 
     * @throws MessageHandlerCreationException If the handler could not be instantiated.
     * 
     * @see com.renvetro.rio.registry.data.Configuration Configuration
     */
    public UmbMessageHandler< T > create( Map< Payload.Key, Object > properties ) 
        throws MessageHandlerCreationException;

}
