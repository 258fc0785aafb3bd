/*
 * Wraps an ordered string-to-string map read from the entries element of an XML root named map,
 * and exposes it only as a read-only view.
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
@XmlRootElement(name = "map")
public class PublishingConfiguration implements Serializable{
    @XmlElementWrapper(name="entries")
    private LinkedHashMap<String, String> configuration;

    /**
     * Returns a read-only view over the stored map rather than a copy, so later changes to that
     * map show through it.
     */
    public final Map<String,String> getConfiguration() {
        return Collections.unmodifiableMap(configuration);
    }
}
