package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO to capture a JMS UMB Subscription's metrics.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "jms-subscription-statistics")
public class SubscriptionStatistics
{
    /** The destination name where this Statistics originated from. */
    @XmlElement(name = "destination-name", required = true)
    private String destinationName;
    /** The {@link Long} epoch time in milliseconds for when this Statistics was started. */
    @XmlElement(name = "start-time-epoch-ms", required = true, nillable = true)
    private volatile Long startTimeMs = -1L;
    /** The {@link Long} epoch time in milliseconds for when this Statistics was stopped. */
    @XmlElement(name = "stop-time-epoch-ms", required = true, nillable = true)
    private volatile Long stopTimeMs = -1L;

    /** The number of messages received. */
    @XmlElement(name = "number-of-messages-received", required = true, nillable = true)
    private volatile long receivedCount;

    /** The number of messages committed. */
    @XmlElement(name = "number-of-messages-committed", required = true, nillable = true)
    private volatile long committedPayloadCount;

    /** The number of batches committed. */
    @XmlElement(name = "number-of-batches-committed", required = true, nillable = true)
    private volatile long commitCount;

    /**
     * @param name
     *            the name of the Destination
     */
    public SubscriptionStatistics(String name)
    {
        // Times stay at -1 and counts stay at 0 until the owning work updates them.
        this.destinationName = name;
    }

    /**
     * This private no-arg constructor is needed for JAXB.
     */
    @SuppressWarnings("unused")
    private SubscriptionStatistics()
    {
        // JAXB fills the fields directly, and destinationName stays null until it does.
        super();
    }

    /**
     * @return the destination name where this Statistics originated from
     */
    public final String getDestinationName()
    {
        return destinationName;
    }

    /**
     * @return the epoch time in milliseconds for when this Statistics was started
     */
    public final Long getStartTimeMs()
    {
        return startTimeMs;
    }

    /**
     * @return the epoch time in milliseconds for when this Statistics was stopped
     */
    public final Long getStopTimeMs()
    {
        return stopTimeMs;
    }

    /**
     * @return number of messages received
     */
    public final Long getReceivedCount()
    {
        // The primitive count is autoboxed into a Long.
        return receivedCount;
    }

    /**
     * @return number of messages committed
     */
    public long getCommittedPayloadCount()
    {
        return committedPayloadCount;
    }

    /**
     * @return number of batches committed
     */
    public final Long getCommitCount()
    {
        return commitCount;
    }

    /**
     * @param timeMs
     *            the epoch time in milliseconds for when this Statistics was started
     */
    void setStartTimeMs(Long timeMs)
    {
        // The worker thread sets this and other threads read it, hence the volatile field.
        this.startTimeMs = timeMs;
    }

    /**
     * @param timeMs
     *            the epoch time in milliseconds for when this Statistics was stopped
     */
    void setStopTimeMs(Long timeMs)
    {
        this.stopTimeMs = timeMs;
    }

    /**
     * Increments the received count by one.
     */
    synchronized void incrementReceived()
    {
        // volatile alone does not make ++ atomic, so the increments are synchronized. volatile
        // lets the unsynchronized getters see current values.
        this.receivedCount++;
    }

    /**
     * Adds the specified amount to committed message count.
     * 
     * @param ackedMessages
     *            the amount to add to committed message count.
     */
    public synchronized void incrementCommittedPayloadCount(long ackedMessages)
    {
        // For example, committing a batch of 5 payloads adds 1 to the commit count and 5 here. The
        // single-message paths add 1 to each.
        this.committedPayloadCount += ackedMessages;
    }

    /**
     * Increments the commit count by one.
     */
    public synchronized void incrementCommitCount()
    {
        this.commitCount++;
    }

}
