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
 *            Content Type
 * @param <P>
 *            P
 */
class JmsBatchPayloadConverter<T, P extends Payload<T>> extends JmsAutoPayloadConverter<T, P> {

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
   * Creates a new JmsBatchPayloadConverter.
   *
   * @param messageConverter
   *            messageConverter
   * @param metaData
   *            additional metaData
   * @param statistics
   *            UMB Messages statistics
   * @param isThreadSafe
   *            Flag used to indicate that this Payload is being used for asynchronous Subscriptions where the commit is
   *            executed on the same thread the <i>Payload</i> was created, or that the Payload participates in Message
   *            Transaction Batching and commits are executed on the Thread allocated from the <i>InMessge
   *            ThreadPool</i>, (i.e. Thread Safe).
   * @param sessionOwner
   *            sessionOwner
   * @param xpathConfig
   *            xpathConfig
   */
  public JmsBatchPayloadConverter(final JmsMessageConverter<T> messageConverter,
          final Map<Key, Object> metaData, final SubscriptionStatistics statistics, final boolean isThreadSafe,
          final JmsUmbSynchronousSubscriptionWork<T> sessionOwner, final XPathConfiguration xpathConfig) {
    // The parent builds the data extractor from xpathConfig; it is passed on to each payload
    // below.
    super(messageConverter, metaData, xpathConfig);
    this.statistics = statistics;
    this.isThreadSafe = isThreadSafe;
    this.sessionOwner = sessionOwner;
  }

  @SuppressWarnings("unchecked")
  @Override
  public P convert(final Message jmsMessage) throws MessageConversionException {

    // Metadata is built per message, from the subscription metadata plus the JMS header values.
    final Map<Key, Object> msgMetaData = createMetaData(jmsMessage, getMetaData());
    // Built inside convert, so on the thread that converts the message. The payload records that
    // thread id for its cross-thread commit check.
    final JmsBatchPayload<T> payload = new JmsBatchPayload<T>(jmsMessage, getMessageConverter().convert(jmsMessage),
            msgMetaData, statistics, isThreadSafe, sessionOwner, extractor);

    // The caller's P must accept a JmsBatchPayload, or the unchecked cast fails where the result
    // is used.
    return (P) payload;
  }
}
