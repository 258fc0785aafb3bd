package com.renvetro.rio.umb.subscribe.payload.internal.jms;

import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbSynchronousSubscriptionWork;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.SubscriptionStatistics;
import com.renvetro.rio.umb.subscribe.payload.PayloadType;

import java.util.Map;

/**
 * An insulation class for constructing a JmsMessageConverter. It provides a simple factory implementation pattern.
 *
 * @param <T> The type of the object carried in the {@link Payload}.
 * @see JmsMessageConverter#read(Message)
 */
public final class JmsPayloadConverterFactory<T> {

    /**
     * This factory method is used by non-synchronous implementations of UmbSubscription
     *
     * @param payloadType     Is the payload an individual or batched message?
     * @param contentConverter Used to convert {@link Message} type into {@link T}.
     * @param metaData        A map meant for any custom meta-data that the user wishes to associate with the {@link Payload}.
     * @param statistics      The subscription statistics instance to track the subscription behaviour.
     * @param xpathConfig     Enable framework to expand XML attributes
     * @return Instance of JmsMessageConverter
     */
    public JmsMessageConverter<Payload<T>> create(PayloadType payloadType,
                                                   JmsMessageConverter<T> contentConverter,
                                                   Map<Payload.Key, Object> metaData,
                                                   SubscriptionStatistics statistics,
                                                   XPathConfiguration xpathConfig){
        // Returns null when payloadType is not AUTO, INDIVIDUAL or BATCH, and also when it is
        // null.
        JmsMessageConverter<Payload<T>> messageConverter = null;
        if(payloadType == PayloadType.AUTO) {
            // The AUTO converter receives no statistics, thread-safety flag or session owner.
            messageConverter = new JmsAutoPayloadConverter<>(contentConverter, metaData, xpathConfig);
        } else if (payloadType == PayloadType.INDIVIDUAL) {
            // Non-synchronous callers always get a thread-safe converter with no session owner.
            messageConverter = new JmsIndividualPayloadConverter<>(contentConverter, metaData, statistics, true, null, xpathConfig);
        } else if (payloadType == PayloadType.BATCH) {
            messageConverter = new JmsBatchPayloadConverter<>(contentConverter, metaData, statistics, true, null, xpathConfig);
        }
        return messageConverter;
    }

    /**
     * This factory method is used by synchronous implementations of UmbSubscription
     *
     * @param payloadType     Is the payload an individual or batched message?
     * @param contentConverter Used to convert {@link Message} type into {@link T}.
     * @param metaData        A map meant for any custom meta-data that the user wishes to associate with the {@link Payload}.
     * @param statistics      The subscription statistics instance to track the subscription behaviour.
     * @param isThreadSafe    Indicates whether the JmsMessageConverter should operate thread-safe or not
     * @param sessionOwner    The JmsUmbSynchronousSubscriptionWork passed on to individual and batch converters
     * @param xpathConfig     Enable framework to expand XML attributes
     * @return Instance of JmsMessageConverter
     */
    public JmsMessageConverter<Payload<T>> create(PayloadType payloadType,
                                                   JmsMessageConverter<T> contentConverter,
                                                   Map<Payload.Key, Object> metaData,
                                                   SubscriptionStatistics statistics,
                                                   boolean isThreadSafe,
                                                   JmsUmbSynchronousSubscriptionWork<T> sessionOwner,
                                                   XPathConfiguration xpathConfig){
        // Same dispatch as the other create, except that the caller chooses isThreadSafe and
        // sessionOwner for the individual and batch converters.
        JmsMessageConverter<Payload<T>> messageConverter = null;
        if(payloadType == PayloadType.AUTO) {
            // AUTO ignores statistics, isThreadSafe and sessionOwner, so the synchronous settings
            // have no effect on it.
            messageConverter = new JmsAutoPayloadConverter<>(contentConverter, metaData, xpathConfig);
        } else if (payloadType == PayloadType.INDIVIDUAL) {
            // sessionOwner may be null here, just as the non-synchronous create always passes
            // null.
            messageConverter = new JmsIndividualPayloadConverter<>(contentConverter, metaData, statistics, isThreadSafe, sessionOwner, xpathConfig);
        } else if (payloadType == PayloadType.BATCH) {
            messageConverter = new JmsBatchPayloadConverter<>(contentConverter, metaData, statistics, isThreadSafe, sessionOwner, xpathConfig);
        }
        return messageConverter;
    }
}
