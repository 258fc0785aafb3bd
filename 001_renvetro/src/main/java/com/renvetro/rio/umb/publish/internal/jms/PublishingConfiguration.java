/*
 * Maps an XML root element `map` onto an insertion-ordered `LinkedHashMap` of string pairs held
 * under an `entries` wrapper. The field stays null until JAXB fills it, and the getter returns the
 * live map.
 */
package com.renvetro.rio.umb.publish.internal.jms;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "map")
public class PublishingConfiguration {
    @XmlElementWrapper(name = "entries")
    private LinkedHashMap<String, String> configuration;

    public final Map<String, String> getConfiguration() {
        return this.configuration;
    }
}
