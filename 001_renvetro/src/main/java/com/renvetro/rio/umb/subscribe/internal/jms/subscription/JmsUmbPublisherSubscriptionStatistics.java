package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO to capture the statistics metrics at the Publisher level.
 * <p>
 * As a single JMS Connection can track multiple Publishers, this POJO captures the statistics related to each of its
 * associated Publishers.
 * 
 * Presentation level class, with added JAXB meta data.
 * 
 * @see SubscriptionStatistics
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "jms-umb-publisher-subscription-statistics")
public class JmsUmbPublisherSubscriptionStatistics
{
    /** The key that identifies the Publisher and its matching Connection parameters. */
    @XmlElement(name = "jms-umb-publisher-client-key", required = true)
    private String publisherClientKey;
    /** The {@link Long} epoch time in milliseconds for when this Statistics was started. */
    @XmlElement(name = "start-time-epoch-ms", required = true, nillable = true)
    private volatile Long startTimeMs = -1L;
    /** The {@link Long} epoch time in milliseconds for when this Statistics was stopped. */
    @XmlElement(name = "stop-time-epoch-ms", required = true, nillable = true)
    private volatile Long stopTimeMs = -1L;
    /** The {@link SubscriptionStatistics} for each of the associated subscriptions. */
    @XmlElementWrapper(name = "all-subscription-statistics", required = true)
    @XmlElement(name = "individual-subscription-statistics", required = true)
    private LinkedHashSet<SubscriptionStatistics> subscriptionStatistics;

    /**
     * Instantiates new statistics for the specified Publisher.
     * 
     * @param publisherKey
     *            the key for the associated Publisher
     */
    public JmsUmbPublisherSubscriptionStatistics(String publisherKey)
    {
        // The key is set only here or by JAXB, since there is no setter.
        this.publisherClientKey = publisherKey;
        // Insertion order is kept, so subscriptions are listed in the order they were added.
        // SubscriptionStatistics uses Object identity for equality, so only the same instance is
        // collapsed as a duplicate.
        this.subscriptionStatistics = new LinkedHashSet<SubscriptionStatistics>();
    }

    /**
     * This private no-arg constructor is needed for JAXB.
     */
    @SuppressWarnings("unused")
    private JmsUmbPublisherSubscriptionStatistics()
    {
        // The key and the set stay null and both times stay -1 until JAXB fills the fields
        // directly.
        super();
    }

    /**
     * @return the key on the associated Publisher
     */
    public final String getPublisherClientKey()
    {
        return publisherClientKey;
    }

    /**
     * @return the epoch time in milliseconds for when this Statistics was started
     */
    public final Long getStartTimeMs()
    {
        // The value is -1 until setStartTimeMs is called. It may be null, since the setter takes a
        // Long.
        return startTimeMs;
    }

    /**
     * @return the epoch time in milliseconds for when this Statistics was stopped
     */
    public final Long getStopTimeMs()
    {
        // The value is -1 until setStopTimeMs is called. It may be null, since the setter takes a
        // Long.
        return stopTimeMs;
    }

    /**
     * @return the {@link SubscriptionStatistics} for each of the associated subscriptions
     */
    public final Set<SubscriptionStatistics> getSubscriptionStatistics()
    {
        // This is a read-only view of the live set. Later additions show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableSet(this.subscriptionStatistics);
    }

    /**
     * @param timeMs
     *            the epoch time in milliseconds for when this Statistics was started
     */
    void setStartTimeMs(Long timeMs)
    {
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
     * Adds the specified subscription statistics.
     * 
     * @param stats
     *            the {@link SubscriptionStatistics}
     */
    void addSubscriptionStatistics(SubscriptionStatistics stats)
    {
        // Adding an instance that is already present has no effect.
        this.subscriptionStatistics.add(stats);
    }

}
