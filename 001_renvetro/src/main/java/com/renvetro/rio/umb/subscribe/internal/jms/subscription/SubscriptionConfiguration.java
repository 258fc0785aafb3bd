/*
 * Holds a publisher key, a username, a password and optional key-value settings for creating a
 * subscription, filled from a subscription XML element by JAXB through direct field access, as the
 * class has no setters or constructor.
 */
package com.renvetro.rio.umb.subscribe.internal.jms.subscription;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO to capture the configuration meta data used when creating a subscription.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "subscription")
public class SubscriptionConfiguration
{
    @XmlElement(name = "publisher", required = true)
    private String publisherClientKey;
    @XmlElement(name = "username", required = true)
    private String username;
    @XmlElement(name = "password", required = true)
    private String password;
    /**
     * Optional settings; the field is never initialised here, so it stays null unless
     * unmarshalling sets it.
     */
    @XmlElementWrapper(name = "configuration", required = false)
    private LinkedHashMap<String, String> configuration;

    public final String getPublisherClientKey()
    {
        return publisherClientKey;
    }

    public final String getUsername()
    {
        return username;
    }

    public final String getPassword()
    {
        return password;
    }

    public final Map<String, String> getConfiguration()
    {
        // Returns the map itself rather than a copy, so changes made by callers alter this
        // configuration.
        return configuration;
    }

}
