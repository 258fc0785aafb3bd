package com.renvetro.rio.umb.subscribe.payload.internal.jms;

import com.renvetro.rio.umb.payload.Payload.Key;
import com.renvetro.rio.umb.subscribe.exception.UmbPayloadCommitException;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbSynchronousSubscriptionWork;
import com.renvetro.rio.umb.subscribe.internal.jms.subscription.SubscriptionStatistics;
import com.renvetro.rio.umb.subscribe.payload.IndividualPayload;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.DataExtractor;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A Subscription Payload type holding all received UMB Message related meta data for use in Subscription Flow logic and
 * also providing direct access to the UMB JMS Message. Allows for client code to commit per Payload.
 *
 * @param <T>
 *            Unmarshalled format of Payload Message Content
 */
class JmsIndividualPayload<T> extends JmsPayload<T> implements IndividualPayload<T> {

  /**
   * Cumulative Count of <i>Received UMB Messages</i>, <i>Committed Payloads</i> and <i>Committed UMB Messages</i>.
   */
  private final SubscriptionStatistics statistics;
  /**
   * Flag used to indicate that this Payload is being used for asynchronous Subscriptions where the commit is executed
   * on the same thread the <i>Payload</i> was created, or that the Payload participates in Message Transaction Batching
   * and commits are executed on the Thread allocated from the <i>InMessge ThreadPool</i>, (i.e. Thread Safe).
   */
  private final boolean               isThreadSafe;
  /**
   * The Id of the Thread to which this Paylod was deliverd to. Used for async Message Transaction Batching.
   */
  private final long                  threadId;
  /**
   * The owner of the UMB Subscription work process that accesses UMB Message data from this payaload.
   */
  private final JmsUmbSynchronousSubscriptionWork<T> sessionOwner;

  /**
   * Creates a new JmsIndividualPayload.
   *
   * @param message
   *            JMS UMB message owner
   * @param content
   *            converted Message data
   * @param metaData
   *            Payload Meta Data
   * @param statistics
   *            UMB Message statistics
   * @param extractor
   *            data extractor
   */
  JmsIndividualPayload(final Message message, final T content, final Map<Key, Object> metaData,
          final SubscriptionStatistics statistics, final DataExtractor extractor) {
    super(message, content, metaData, extractor);
    this.statistics = statistics;
    // This constructor marks the payload thread safe, so commit always acknowledges directly and
    // never uses the null sessionOwner.
    isThreadSafe = true;
    threadId = 0;
    sessionOwner = null;
  }

  /**
   * Creates a new JmsIndividualPayload.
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
  JmsIndividualPayload(final Message message, final T content, final Map<Key, Object> metaData,
          final SubscriptionStatistics statistics, final boolean isThreadSafe,
          final JmsUmbSynchronousSubscriptionWork<T> sessionOwner, final DataExtractor extractor) {
    super(message, content, metaData, extractor);
    this.statistics = statistics;
    this.isThreadSafe = isThreadSafe;
    // Records the creating thread. The commit check compares against it, so the payload must be
    // created on the delivering thread.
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
  public final void commit() throws UmbPayloadCommitException {

    // A commit from a thread other than the creating one on a non-thread-safe payload is routed
    // through the session owner. This keeps all session use on the session's own thread.
    if (!isThreadSafe && threadId != Thread.currentThread().getId()) {
      sessionOwner.commitPayload(this);

    } else {

      try {
        // The counts change only once the acknowledge succeeds.
        getMessage().acknowledge();

        statistics.incrementCommitCount();
        // This payload holds exactly one message, so exactly one payload is counted as committed.
        statistics.incrementCommittedPayloadCount(1);
      } catch (JMSException e) {
        throw new UmbPayloadCommitException("Fail to commit payload of content " + getContent().toString(), e);
      }

    }
  }
}
