/*
 * Holds connection times and publishing counters for a publisher, and JAXB writes it to XML
 * straight from the fields. A value of -1 marks a time that is not yet set. The message count
 * starts at 0. Reads and writes of the count and of the last-published time go through the
 * object's lock. The connected and disconnected times rely only on `volatile`. Their setters
 * accept null, which the `nillable` elements write as nil.
 */
package com.renvetro.rio.umb.publish.internal.jms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Statistics for the JMS UMB Publisher.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "jms-publisher-statistics")
public final class JmsUmbPublisherStatistics {
    /**
     * -1 means no connection time has been recorded yet. A null set through the setter is still
     * written, as a nil element, because the element is required.
     */
    @XmlElement(name = "connected-time-epoch-ms", required = true, nillable = true)
    private volatile Long connectedTimeMs = -1L;
    @XmlElement(name = "disconnected-time-epoch-ms", required = true, nillable = true)
    private volatile Long disconnectedTimeMs = -1L;
    @XmlElement(name = "number-of-messages-published", required = true, nillable = true)
    private volatile Long noOfPublished = 0L;
    @XmlElement(name = "last-published-time-epoch-ms", required = true, nillable = true)
    private volatile Long lastPublishedTimeMs = -1L;

    public final Long getConnectedTimeMs() {
        return this.connectedTimeMs;
    }

    public final Long getDisconnectedTimeMs() {
        return this.disconnectedTimeMs;
    }

    public final synchronized Long getNoOfPublished() {
        return this.noOfPublished;
    }

    public final synchronized Long getLastPublishedTimeMs() {
        return this.lastPublishedTimeMs;
    }

    public void setConnectedTimeMs(final Long timeMs) {
        this.connectedTimeMs = timeMs;
    }

    public void setDisconnectedTimeMs(final Long timeMs) {
        this.disconnectedTimeMs = timeMs;
    }

    public synchronized void setLastPublishedTimeMs(final Long timeMs) {
        this.lastPublishedTimeMs = timeMs;
    }

    /**
     * `++` on a boxed `Long` unboxes, adds one and boxes a new value, for example 5 becomes 6. The
     * lock stops two increments, or an increment and a reset, from interleaving and losing a
     * count.
     */
    public synchronized void incrementNumberOfMessagesPublished() {
        this.noOfPublished++;
    }

    public synchronized void resetNumberOfMessagesPublished() {
        this.noOfPublished = 0L;
    }
}
