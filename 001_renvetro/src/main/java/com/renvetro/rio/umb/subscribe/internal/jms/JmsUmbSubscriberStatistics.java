/*
 * Holds a subscriber's client key, its start and stop times in epoch milliseconds and the
 * statistics of each of its publisher subscriptions, which JAXB marshals field by field into XML.
 * The constructor and setters are package-private, so only classes in this package, such as the
 * subscriber that records start and stop, can change it, while the getters are public.
 */
package com.renvetro.rio.umb.subscribe.internal.jms;

import com.renvetro.rio.umb.subscribe.internal.jms.subscription.JmsUmbPublisherSubscriptionStatistics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Statistics for a Subscriber and its Publisher Subscriptions.
 * 
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlRootElement( name = "jms-umb-subscriber-statistics" )
public class JmsUmbSubscriberStatistics
{
    @XmlElement( name = "jms-umb-subscriber-client-key", required = true )
    private String clientKey;

    /**
     * The value -1 means the time has not been recorded yet; nillable lets JAXB write an explicit
     * nil element if the value is set to null.
     */
    @XmlElement( name = "start-time-epoch-ms", required = true, nillable = true )
    private Long startTimeMs = -1L;

    @XmlElement( name = "stop-time-epoch-ms", required = true, nillable = true )
    private Long stopTimeMs = -1L;

    @XmlElementWrapper( name = "all-jms-umb-publisher-subscription-statistics", required = true )
    @XmlElement( name = "individual-jms-umb-publisher-subscription-statistics", required = true )
    private LinkedHashSet< JmsUmbPublisherSubscriptionStatistics > subscriptionStatistics;

    /**
     * Instantiates a Statistics object for the specified client key.
     * 
     * @param clientKey The key uniquely identifying the client.
     */
    JmsUmbSubscriberStatistics( String clientKey )
    {
        this.clientKey = clientKey;
        // A LinkedHashSet keeps publisher statistics in the order the subscriptions were added.
        this.subscriptionStatistics = new LinkedHashSet< JmsUmbPublisherSubscriptionStatistics >();
    }

    /**
     * No-argument constructor that JAXB needs; it leaves the client key and the statistics set
     * null until JAXB fills them.
     */
    JmsUmbSubscriberStatistics()
    {
    }

    public final String getClientKey()
    {
        return this.clientKey;
    }

    public final Long getStartTimeMs()
    {
        return this.startTimeMs;
    }

    public final Long getStopTimeMs()
    {
        return this.stopTimeMs;
    }

    public final Set< JmsUmbPublisherSubscriptionStatistics > getSubscriptionStatistics()
    {
        // A read-only view backed by the live set, so statistics added later still show through
        // it.
        return Collections.unmodifiableSet( this.subscriptionStatistics );
    }

    void setStartTimeMs( Long timeMs )
    {
        this.startTimeMs = timeMs;
    }

    void setStopTimeMs( Long timeMs )
    {
        this.stopTimeMs = timeMs;
    }

    void addSubscriptionStatistics(
            JmsUmbPublisherSubscriptionStatistics stats )
    {
        this.subscriptionStatistics.add( stats );
    }
}
