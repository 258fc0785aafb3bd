/*
 * Binds the root subscriptions element: a set of subscription entries and an optional
 * control-configuration map, both as JAXB fields. The getters return read-only views, or empty
 * collections when the elements were absent, so callers never receive null.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "subscriptions")
public class TransportConfiguration implements Serializable
{
    /**
     * Each repeated subscription element adds to this set, and the LinkedHashSet keeps the order
     * they were added. SubscriptionConfiguration does not override equals, so distinct entries
     * with the same values are never merged.
     */
    @XmlElement(name = "subscription", required = true)
    private LinkedHashSet<SubscriptionConfiguration> configuration;

    @XmlElementWrapper(name = "control-configuration", required = false)
    private LinkedHashMap<String, String> controlConfiguration;

    public final Set<SubscriptionConfiguration> getConfiguration()
    {
        if (configuration != null) {
            return Collections.unmodifiableSet(configuration);
        } else {
            return Collections.emptySet();
        }
    }

    public final Map<String, String> getControlConfiguration()
    {
        if (controlConfiguration != null) {
            return Collections.unmodifiableMap(controlConfiguration);
        } else {
            return Collections.emptyMap();
        }
    }
}
