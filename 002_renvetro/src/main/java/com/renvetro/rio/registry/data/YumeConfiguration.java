/*
 * Binds a yume-configuration root element holding an optional entries map. Unlike the other
 * configuration classes, getConfiguration returns null when entries is absent, so callers check
 * hasEntries first.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "yume-configuration")
public class YumeConfiguration implements Serializable
{
    @XmlElementWrapper(name = "entries", required = false)
    private LinkedHashMap<String, String> configuration;

    public final Map<String, String> getConfiguration()
    {
        // Null is passed through rather than replaced by an empty map; hasEntries reports the same
        // condition.
        if (configuration == null) {
            return null;
        }
        return Collections.unmodifiableMap(configuration);
    }

    public final boolean hasEntries()
    {
        return configuration != null;
    }
}
