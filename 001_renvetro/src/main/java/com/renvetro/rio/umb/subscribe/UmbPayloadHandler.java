/*
 * Marks message handlers whose payload type is a Payload wrapping T.
 */
package com.renvetro.rio.umb.subscribe;

import com.renvetro.rio.umb.payload.Payload;

public interface UmbPayloadHandler< T, P extends Payload< T > > 
       extends UmbMessageHandler< P >
{
    
    
}
