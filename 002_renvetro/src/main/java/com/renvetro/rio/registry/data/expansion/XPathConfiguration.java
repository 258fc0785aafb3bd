/*
 * JAXB-bound root element "configuration" with type and spec attributes and repeated entity
 * children mapped to XPathEntity. Field access means the fields, not the getters, drive binding,
 * while the getters fill in defaults for missing attributes.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "configuration")
public class XPathConfiguration implements Serializable {
    @XmlAttribute (name = "type")
    private String type;
    @XmlAttribute (name = "spec")
    private String spec;
    @XmlElement (name = "entity")
    private Collection<XPathEntity> entities;

    // No-argument constructor that JAXB uses to create the object during unmarshalling.
    public XPathConfiguration() {
    }

    public XPathConfiguration(Collection<XPathEntity> entities) {
        this.entities = entities;
    }

    public Collection<XPathEntity> getEntities() {
        return entities;
    }

    /**
     * @return the type
     */
    public String getType() {
        // A missing type attribute defaults to "XML"; the default is written into the field, so
        // later reads skip the check.
        if (type == null) {
            type = "XML";
        }
        return type;
    }

    /**
     * @return the spec
     */
    public String getSpec() {
        // A missing spec attribute becomes an empty string and is kept in the field.
        if (spec == null) {
            spec = "";
        }
        return spec;
    }
}
