package com.renvetro.rio.umb.subscribe.internal.jms;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * A specific UMB Subscriber which converts the native JMS message payload to a
 * String.
 * 
 * 
 */
public class StringJmsUmbSubscriber extends AbstractJmsUmbSubscriber< String >
{
    /**
     * 
     * @param registryService
     * @param environment
     * @param configuration
     * @param factory
     */
    public StringJmsUmbSubscriber( RegistryService registryService,
            Environment environment, Configuration configuration,
            UmbMessageHandlerFactory< String > factory )
    {
        super( registryService, environment, configuration, factory );
    }

    /**
     * Converts the specified JMS Message to a String, if possible.
     * 
     * @param jmsMessage The JMS Message.
     * 
     * @return The {@link TextMessage} content as a String.
     * 
     * @throws MessageConversionException If the Message is not a
     *         {@link TextMessage} or an exception arises when retrieving the
     *         text.
     * 
     * @see com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter#convert(javax.jms.Message)
     */
    @Override
    public String convert( Message jmsMessage ) throws MessageConversionException
    {
        // A null message fails this check and falls through to the unsupported-type exception.
        if ( jmsMessage instanceof TextMessage )
        {
            try
            {
                // A TextMessage with no body set returns null from getText, so null can be the
                // result.
                return ( ( TextMessage ) jmsMessage ).getText();
            }
            catch ( final JMSException e )
            {
                // The JMSException is kept as the cause.
                throw new MessageConversionException(
                        "Failed to convert the TextMessage to a String= " + jmsMessage,
                        e );
            }
        }
        throw new MessageConversionException(
                "Could not convert unsupported Message Type= " + jmsMessage );
    }

}
