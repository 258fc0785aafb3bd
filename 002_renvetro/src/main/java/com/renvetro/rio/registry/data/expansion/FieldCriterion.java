/*
 * Declares no instance fields, so a criterion element carries no data when JAXB binds it or when
 * it is serialized.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One element of an XPathSourceField's "criteria" wrapper.
 */
@XmlAccessorType (XmlAccessType.FIELD)
public class FieldCriterion implements Serializable {

    private static final long serialVersionUID = 1L;
}
