package com.renvetro.rio.umb.subscribe.payload.internal.jms;

import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.payload.Payload.Key;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;
import com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbSynchronousSubscriptionWork;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.SubscriptionStatistics;

import java.util.Map;

import javax.jms.Message;

/**
 * Core logic for extracting <i>Meta Data</i> from a UMB JMS Message.
 *
 * @param <T>
 *            Converted Payload Content type
 * @param <P>
 *            P
 */
class JmsIndividualPayloadConverter<T, P extends Payload<T>> extends JmsAutoPayloadConverter<T, P> {

  /**
   * Cumulative Count of <i>Received UMB Messages</i>, <i>Committed Payloads</i> and <i>Committed UMB Messages</i>.
   */
  private final SubscriptionStatistics  statistics;
  /**
   * Flag used to indicate that this Payload is being used for asynchronous Subscriptions where the commit is executed
   * on the same thread the <i>Payload</i> was created, or that the Payload participates in Message Transaction Batching
   * and commits are executed on the Thread allocated from the <i>InMessge ThreadPool</i>, (i.e. Thread Safe).
   */
  private final boolean                 isThreadSafe;
  /**
   * The owner of the UMB Subscription work process that accesses UMB Message data from this payaload.
   */
  private final JmsUmbSynchronousSubscriptionWork<T> sessionOwner;

  /**
   * Creates a new JmsIndividualPayloadConverter.
   *
   * @param messageConverter
   *            messageConverter
   * @param metaData
   *            additional metaData
   * @param statistics
   *            statistics
   * @param isThreadSafe
   *            Flag used to indicate that this Payload is being used for asynchronous Subscriptions where the commit is
   *            executed on the same thread the <i>Payload</i> was created, or that the Payload participates in Message
   *            Transaction Batching and commits are executed on the Thread allocated from the <i>InMessge
   *            ThreadPool</i>, (i.e. Thread Safe).
   * @param sessionOwner
   *            sessionOwner
   * @param xpathConfig
   *            xpath configuration object
   */
  public JmsIndividualPayloadConverter(final JmsMessageConverter<T> messageConverter,
          final Map<Key, Object> metaData, final SubscriptionStatistics statistics, final boolean isThreadSafe,
          final JmsUmbSynchronousSubscriptionWork<T> sessionOwner, final XPathConfiguration xpathConfig) {
    // The parent chooses the FIX or XML extractor from xpathConfig, or none when it is null.
    super(messageConverter, metaData, xpathConfig);
    this.statistics = statistics;
    this.isThreadSafe = isThreadSafe;
    this.sessionOwner = sessionOwner;
  }

  @SuppressWarnings("unchecked")
  @Override
  public P convert(final Message jmsMessage) throws MessageConversionException {

    // Each message gets its own read-only metadata map, built from the subscription metadata plus
    // JMS header values.
    final Map<Key, Object> msgMetaData = createMetaData(jmsMessage, getMetaData());
    // Constructed on the converting thread. The payload captures that thread id to decide later
    // whether a commit must go through sessionOwner.
    final JmsIndividualPayload<T> payload = new JmsIndividualPayload<T>(jmsMessage, getMessageConverter().convert(jmsMessage),
            msgMetaData, statistics, isThreadSafe, sessionOwner, extractor);

    // The caller's P must accept a JmsIndividualPayload, or the unchecked cast fails where the
    // result is used.
    return (P) payload;
  }
}
