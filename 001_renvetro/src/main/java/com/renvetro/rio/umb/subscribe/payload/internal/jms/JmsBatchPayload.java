package com.renvetro.rio.umb.subscribe.payload.internal.jms;

import com.renvetro.rio.umb.payload.Payload.Key;
import com.renvetro.rio.umb.subscribe.exception.UmbPayloadCommitException;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbSynchronousSubscriptionWork;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.SubscriptionStatistics;
import com.renvetro.rio.umb.subscribe.payload.BatchPayload;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.DataExtractor;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A Subscription Payload type holding multiple UMB Message related meta data for use in Subscription Flow logic and
 * Message commits.
 * <p>
 * Allows for client code to commit all Messages received as 1 batch on the same and to provide related Message
 * statistics.
 *
 * @param <T>
 *            Unmarshalled format of Content
 */
class JmsBatchPayload<T> extends JmsPayload<T> implements BatchPayload<T> {

  /**
   * Cumulative Count of <i>Received UMB Messages</i>, <i>Committed Payloads</i> and <i>Committed UMB Messages</i>.
   */
  private final SubscriptionStatistics statistics;

  /**
   * Flag used to indicate that this Payload is being used for asynchronous Subscriptions where the commit is executed
   * on the same thread the <i>Payload</i> was created, or that the Payload participates in Message Transaction Batching
   * and commits are executed on the Thread allocated from the <i>InMessge ThreadPool</i>, (i.e. Thread Safe).
   */
  private final boolean isThreadSafe;

  /**
   * The Id of the Thread to which this Paylod was deliverd to. Used for async Message Transaction Batching.
   */
  private final long threadId;

  /**
   * The owner of the UMB Subscription work process that accesses UMB Message data from this payaload.
   */
  private final JmsUmbSynchronousSubscriptionWork<T> sessionOwner;

  /**
   * Creates a new JmsBatchPayload.
   *
   * @param message
   *            JMS UMB message owner
   * @param content
   *            converted Message data
   * @param metaData
   *            Payload Meta Data
   * @param statistics
   *            statistics
   * @param extractor
   *            data extractor
   */
  JmsBatchPayload(final Message message, final T content, final Map<Key, Object> metaData,
          final SubscriptionStatistics statistics, final DataExtractor extractor) {
    super(message, content, metaData, extractor);
    this.statistics = statistics;
    // This constructor marks the payload thread safe, so commitAll always acknowledges directly
    // and never uses the null sessionOwner.
    isThreadSafe = true;
    threadId = 0;
    sessionOwner = null;

  }

  /**
   * Creates a new JmsBatchPayload.
   *
   * @param message
   *            JMS UMB message owner
   * @param content
   *            The Content extracted from the UMB JMS Message.
   * @param metaData
   *            Payload Meta Data
   * @param statistics
   *            UMB Message statistics
   * @param isThreadSafe
   *            Flag used to indicate that this Payload is being used for asynchronous Subscriptions where the commit is
   *            executed on the same thread the <i>Payload</i> was created, or that the Payload participates in Message
   *            Transaction Batching and commits are executed on the Thread allocated from the <i>InMessge
   *            ThreadPool</i>, (i.e. Thread Safe).
   * @param sessionOwner
   *            sessionOwner
   * @param extractor
   *            data extractor
   */
  JmsBatchPayload(final Message message, final T content, final Map<Key, Object> metaData,
          final SubscriptionStatistics statistics, final boolean isThreadSafe,
          final JmsUmbSynchronousSubscriptionWork<T> sessionOwner, final DataExtractor extractor) {
    super(message, content, metaData, extractor);
    this.statistics = statistics;
    this.isThreadSafe = isThreadSafe;
    // Records the creating thread. The payload must be built on the delivering thread for the
    // check in commitAll to mean anything.
    threadId = Thread.currentThread().getId();
    this.sessionOwner = sessionOwner;
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   */
  @Override
  public final void commitAll() throws UmbPayloadCommitException {

    // A JMS session must not be used from several threads at once. A commit from another thread on
    // a non-thread-safe payload is therefore handed to the session owner instead of acknowledging
    // here.
    if (!isThreadSafe && threadId != Thread.currentThread().getId()) {
      sessionOwner.commitPayload(this);
    } else {
      try {
        // Statistics change only after the acknowledge succeeds. A JMSException leaves the counts
        // untouched.
        getMessage().acknowledge();

        statistics.incrementCommitCount();
        // Counts every received-but-uncommitted payload as committed. For example, with 10
        // received and 7 committed, 3 are added and the committed count reaches 10.
        statistics.incrementCommittedPayloadCount(statistics.getReceivedCount()
                - statistics.getCommittedPayloadCount());
      } catch (JMSException e) {
        throw new UmbPayloadCommitException("Fail to commit payload of content " + getContent().toString(), e);
      }
    }
  }
}
