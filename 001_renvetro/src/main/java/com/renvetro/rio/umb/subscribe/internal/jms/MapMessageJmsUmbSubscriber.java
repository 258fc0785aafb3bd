package com.renvetro.rio.umb.subscribe.internal.jms;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;

import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * A specific UMB Subscriber which converts the native JMS message payload to
 * {@link MapMessage}.
 * 
 * 
 */
public class MapMessageJmsUmbSubscriber extends
        AbstractJmsUmbSubscriber< MapMessage >
{

    /**
     * @param registryService
     * @param environment
     * @param configuration
     * @param factory
     */
    public MapMessageJmsUmbSubscriber( RegistryService registryService,
            Environment environment, Configuration configuration,
            UmbMessageHandlerFactory< MapMessage > factory )
    {
        super( registryService, environment, configuration, factory );
    }

    /**
     * Converts the specified JMS Message to a {@link MapMessage}.
     * 
     * @param jmsMessage The JMS Message.
     * 
     * @return The JMS Message as a {@link MapMessage}.
     * 
     * @throws MessageConversionException If the Message is not a
     *         {@link MapMessage}.
     * 
     * @see com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter#convert(javax.jms.Message)
     */
    @Override
    public MapMessage convert( Message jmsMessage )
            throws MessageConversionException
    {
        // The same JMS message object is returned, with no copying or reading. A null message
        // fails the instanceof check and is rejected below.
        if ( jmsMessage instanceof MapMessage )
        {
            return ( MapMessage ) jmsMessage;
        }
        // Any other message type, including TextMessage, is rejected here.
        throw new MessageConversionException(
                "Could not convert unsupported Message Type= " + jmsMessage );
    }

}
