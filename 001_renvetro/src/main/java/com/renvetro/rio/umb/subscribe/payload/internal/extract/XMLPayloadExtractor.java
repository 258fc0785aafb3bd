/*
 * Builds XPath lookups from an XPath configuration and uses them to read values from the DOM of
 * XML messages. The constructor indexes every entity by name, expands each non-multiple entity's
 * source fields into keyed expression sets, and hands both to an EvaluateXPath that is initialised
 * once; any failure there aborts construction with ConfigurationException. createRIOMessage parses
 * raw XML into the XMLMessage whose document getField and allFields later read.
 */
package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.data.expansion.XPathEntity;
import com.renvetro.rio.registry.data.expansion.XPathSourceField;
import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.exception.UmbException;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class XMLPayloadExtractor implements DataExtractor {
    private static final Logger logger = LoggerFactory.getLogger(XMLPayloadExtractor.class);

    private EvaluateXPath evaluateXPath = null;
    /**
     * Generated field keys (see getFieldName) to their XPath expressions, kept in configuration
     * order; only non-multiple entities get entries.
     */
    private final Map<String, Set<String>> staticXPathMap = new HashMap<String, Set<String>>();
    /**
     * Every entity by name; the same map instance is given to XpathHelper for resolving keys at
     * call time.
     */
    private final Map<String, XPathEntity> entityMap = new HashMap<String, XPathEntity>();


    public XMLPayloadExtractor(final XPathConfiguration config) {

        for (XPathEntity entity : config.getEntities()) {
            entityMap.put(entity.getName(), entity);

            if (!entity.isMultiple()) {
                int cardinal = entity.getCardinal();
                for (XPathSourceField field: entity.getSrcFields()) {
                    // Occurrence 1 is used when cardinal is positive; otherwise the expressions
                    // are fetched with the cardinal itself (0 or less).
                    Set<String> expressions = new LinkedHashSet<String>((cardinal>0) ? field.getExpressions(1)
                            : field.getExpressions(cardinal));
                    staticXPathMap.put(getFieldName(entity, field.getName(), 1), expressions);
                }
                // Occurrences 2..cardinal get their own keys: with cardinal 3, field "id" and
                // entity "leg", this adds "leg.2.id" and "leg.3.id".
                for (int i = 2; i <= cardinal; i++) {
                    for (XPathSourceField field: entity.getSrcFields()) {
                        Set<String> expressions = new LinkedHashSet<String>(field.getExpressions(i));
                        staticXPathMap.put(getFieldName(entity, field.getName(), i), expressions);
                    }
                }
            }
        }
        
        evaluateXPath = new EvaluateXPath(new XpathHelper(entityMap));
        try {
            evaluateXPath.init(staticXPathMap);
        } catch (Exception e) {
            logger.error("Unable to create xpath objects, please check if the configuration is correctly setup.", e);
            throw new ConfigurationException(
                    "Unable to create xpath objects, please check if the configuration is correctly setup.", e);
        }
    }
    
    /**
     * A default entity uses the bare field name, a cardinal of 0 gives "entity.field", and any
     * other cardinal gives "entity.count.field", e.g. "leg.2.id".
     */
    private String getFieldName(final XPathEntity entity, final String fieldName, final int count) {
        if (entity.isDefault()) {
            return fieldName;
        }

        if (entity.getCardinal() == 0) {
            return String.format("%s.%s", entity.getName(), fieldName);
        }

        return String.format("%s.%s.%s", entity.getName(), count, fieldName);
    }

    
    /**
     * Any evaluation failure, such as an unresolvable key, is logged with its cause and rethrown
     * as UmbException naming the key.
     */
    @Override
    public String getField(final RIOMessage msg, final String keyName, final String... lookup) {
        Document doc = msg.getDocument();
        try {
            return evaluateXPath.evaluate(keyName, doc, lookup);
        } catch (Exception e) {
            logger.error(String.format("Unable to resolve %s", keyName), e);
            throw new UmbException(String.format("Unable to resolve %s", keyName));
        }
    }    
    
    private Document createDocument(final String xml) throws UmbException {
        Document doc = null;
        try {
            doc = evaluateXPath.getDocument(xml);
        } catch (Exception e) {
            logger.error("Unable to create dom object from xml.", e);
            throw new UmbException("Unable to create dom object from xml.", e);
        }
        return doc;
    }

    @Override
    public Map<String, Object> allFields(final RIOMessage message) {
        Document doc = message.getDocument();
        if (doc == null) {
            throw new UmbException("Unable to reterive XML Document from RIO Message");
        }
        
        return evaluateXPath.getStaticFields(doc);
    }

    @Override
    public RIOMessage createRIOMessage(final String msg) {
        // Null input yields a null message; parse failures surface from createDocument as
        // UmbException.
        if(msg == null) {
            return null;
        }
        
        Document doc = createDocument(msg);
        return new XMLMessage(doc);
    }

}
