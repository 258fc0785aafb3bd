/*
 * Looks up named field values in a parsed XML document using XPath. init compiles a fixed map of
 * keys to expression sets once. evaluate uses the compiled list for a known key and otherwise
 * compiles the helper's translation of the key on each call. In both cases it returns the first
 * non-empty string result. getDocument parses message text and getStaticFields evaluates every
 * static key against one document. Every public method is synchronized, so the shared XPath,
 * builder factory and map are used by one thread at a time.
 */
package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Evaluates field keys against an XML document: a key of the static map runs its compiled
 * expressions, any other key is turned into XPath by the XpathHelper. The first expression that
 * gives a non-empty value wins.
 */
public class EvaluateXPath {

    private final XpathHelper xpathHelper;
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    private final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    /**
     * Keeps init's key order, so getStaticFields returns fields in the order the static map
     * iterated.
     */
    private final Map<String, List<XPathExpression>> staticExpressions = new LinkedHashMap<String, List<XPathExpression>>();

    public EvaluateXPath(final XpathHelper xpathHelper) {
        this.xpathHelper = xpathHelper;
    }

    /**
     * Compiles every static expression; a bad one throws here.
     */
    public synchronized void init(final Map<String, Set<String>> staticXPathMap) throws Exception {
        for (Map.Entry<String, Set<String>> entry : staticXPathMap.entrySet()) {
            // A key seen in a later init call replaces its earlier list, and the set's iteration
            // order becomes the priority order of its expressions.
            staticExpressions.put(entry.getKey(), compile(entry.getValue()));
        }
    }

    public synchronized String evaluate(final String key, final Document doc, final String... lookup) throws Exception {
        List<XPathExpression> expressions = staticExpressions.get(key);
        if (expressions == null) {
            // Compiled on every call and not stored, so each lookup of a dynamic key pays for a
            // compile.
            expressions = compile(xpathHelper.convertToXPath(key, lookup));
        }
        return evaluate(expressions, doc);
    }

    public synchronized Document getDocument(final String xml) throws Exception {
        final DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Every static key with the value it has in the document (null where nothing matches).
     */
    public synchronized Map<String, Object> getStaticFields(final Document doc) {
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<XPathExpression>> entry : staticExpressions.entrySet()) {
            try {
                // An expression error on one key records null for it, and the loop goes on with
                // the remaining keys.
                fields.put(entry.getKey(), evaluate(entry.getValue(), doc));
            } catch (XPathExpressionException e) {
                fields.put(entry.getKey(), null);
            }
        }
        return fields;
    }

    private List<XPathExpression> compile(final Collection<String> expressions) throws XPathExpressionException {
        final List<XPathExpression> compiled = new ArrayList<XPathExpression>();
        for (String expression : expressions) {
            compiled.add(xpath.compile(expression));
        }
        return compiled;
    }

    private String evaluate(final List<XPathExpression> expressions, final Document doc) throws XPathExpressionException {
        for (XPathExpression expression : expressions) {
            final String value = expression.evaluate(doc);
            // An expression matching nothing yields an empty string, which counts as no match. For
            // example, with /a/b then /a/c and only <c>x</c> present, "x" is returned.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        // Null when no expression produced text, including when the list is empty.
        return null;
    }
}
