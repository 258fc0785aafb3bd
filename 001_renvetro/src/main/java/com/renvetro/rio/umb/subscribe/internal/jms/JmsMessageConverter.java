package com.renvetro.rio.umb.subscribe.internal.jms;

import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;

import javax.jms.Message;

/**
 * Converts a known message type originating from JMS ({@link Message}) to
 * its corresponding type for the UMB Message Handler ("T"). <p>For example,
 * a "StringConverter" could convert a {@link javax.jms.TextMessage} to a
 * {@link String}.</p>
 * 
 * @param <T> The type specific to the implementing UMB Message Handler.
 * 
 * @see javax.jms.Message Message
 * @see javax.jms.TextMessage TextMessage
 * 
 */
public interface JmsMessageConverter< T >
{
    /**
     * Converts the specified JMS Message to the converter's supported type.
     * 
     * @param jmsMessage The JMS Message.
     * 
     * @return The JMS Message converted to the converter's supported type.
     * 
     * @throws MessageConversionException If the Message could not be converted.
     */
    public T convert( Message jmsMessage ) throws MessageConversionException;
}
