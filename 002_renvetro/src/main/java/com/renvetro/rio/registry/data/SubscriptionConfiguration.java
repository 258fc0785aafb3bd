/*
 * Holds one subscription entry read through JAXB field binding: the publisher's client key, a
 * username and password, and an optional configuration map. The getters are final and return the
 * fields as stored, except the map getter, which never returns null.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "subscription")
public class SubscriptionConfiguration implements Serializable
{
    /**
     * Marked required only by annotation and nothing in this class checks it, so this field and
     * the two below can still be null when their getters are called.
     */
    @XmlElement(name = "publisher", required = true)
    private String publisherClientKey;

    @XmlElement(name = "username", required = true)
    private String username;

    @XmlElement(name = "password", required = true)
    private String password;

    @XmlElementWrapper(name = "configuration", required = false)
    private LinkedHashMap<String, String> configuration;

    public final String getPublisherClientKey() {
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

    /**
     * Read-only view over the stored map. It keeps that map's entry order, and later changes to
     * the map show through. Empty when the document had no configuration element.
     */
    public final Map<String, String> getConfiguration()
    {
        return configuration == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(configuration);
    }
}
