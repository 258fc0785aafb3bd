/*
 * JAXB sourceField element with a name, a wrapped list of expression values and a wrapped list of
 * criteria. getExpressions fills a cardinal number into the expression templates.
 */
package com.renvetro.rio.registry.data.expansion;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType (XmlAccessType.FIELD)
public class XPathSourceField implements Serializable {

    @XmlAttribute (name = "name")
    private String name;
    @XmlElementWrapper (name = "expressions")
    @XmlElement (name = "value")
    private Collection<String> expressions;
    @XmlElementWrapper (name = "criteria")
    @XmlElement (name = "criterion")
    private Collection<FieldCriterion> criteria;

    public XPathSourceField() {
    }


    public XPathSourceField(String name, Collection<String> expressions) {
        this.name = name;
        this.expressions = expressions;
    }

    public String getName() {
        return name;
    }

    // A cardinal of zero or below returns the stored collection itself. Otherwise each expression
    // is passed to String.format with the cardinal, e.g. "/a/b[%d]" with 3 gives "/a/b[3]".
    // Results go into a HashSet, so duplicates collapse and order is lost.
    public Collection<String> getExpressions(int cardinal) {
        Collection<String> expressionsResolved = new HashSet<String>();

        if (cardinal <= 0) {
            return expressions;
        }
        for (String expression : expressions) {

            expressionsResolved.add(String.format(expression, cardinal));
        }
        return expressionsResolved;
    }

    public Collection<FieldCriterion> getCriteria() {
        return criteria;

    }

    // Returns the first value in the collection's iteration order; an empty collection throws
    // NoSuchElementException.
    public String getFirstExpression() {
        return expressions.iterator().next();
    }

}
