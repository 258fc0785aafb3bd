/*
 * One JAXB entity element: name, default flag, cardinal and path attributes plus repeated
 * sourceField children mapped to XPathSourceField. getCardinal and isMultiple interpret the raw
 * cardinal text.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType (XmlAccessType.FIELD)
public class XPathEntity implements Serializable {

    @XmlAttribute (name = "name")
    private String name;
    @XmlElement (name = "sourceField")
    private Collection<XPathSourceField> srcFields;
    @XmlAttribute (name = "default")
    private boolean isDefault;
    @XmlAttribute (name = "cardinal")
    private String cardinal;
    @XmlAttribute (name = "path")
    private String path;

    public Collection<XPathSourceField> getSrcFields() {
        return srcFields;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * 0 - no cardinal set<br/>
     * 2 - cardinal '*'<br/>
     * otherwise the numeric cardinal value
     */
    public int getCardinal() {
        // Blank gives 0, "*" gives 2, otherwise the text is parsed, e.g. "3" gives 3. Only the
        // emptiness check trims, so " 4 " throws NumberFormatException. "2" and "*" both return 2,
        // so callers need isMultiple to tell them apart.
        if (cardinal == null || cardinal.trim().length() == 0) {
            return 0;
        } else if (isMultiple()) {
            return 2;
        } else {
            return Integer.parseInt(cardinal);
        }
    }

    // True only for exactly "*"; " * " is false, and getCardinal would then try to parse it and
    // throw.
    public boolean isMultiple() {
        if (cardinal == null || !cardinal.equals("*")) {
            return false;
        } else {
            return true;
        }
    }

    public String getPath() {
        return path;
    }
}
