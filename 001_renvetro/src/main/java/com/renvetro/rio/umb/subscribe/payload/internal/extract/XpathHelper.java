/*
 * Turns a dotted key such as "order.items.0.@id" into one or more XPath expressions using a shared
 * entity map. A key whose first segment names a multiple entity that has an "expression" field is
 * resolved from that field's configured templates, filled with an occurrence number and lookup
 * values. Any other key is assembled segment by segment under the entity's root path. Unknown
 * entity names raise IllegalArgumentException.
 */
package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import com.renvetro.rio.registry.data.expansion.XPathEntity;
import com.renvetro.rio.registry.data.expansion.XPathSourceField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.CharUtils;

public class XpathHelper {
    private Map<String, XPathEntity> entityMap = new HashMap<String, XPathEntity>();
    
    public XpathHelper(Map<String, XPathEntity> entityMap) {
        // Keeps the caller's map itself, so later changes to it are seen here.
        this.entityMap = entityMap;
    }
    
    /**
     * parseInt throws NumberFormatException for a non-numeric segment.
     */
    private Integer getInteger(final String token) {
        return Integer.parseInt(token);
    }

    private String getRootPath(final String name) {
        XPathEntity entity = entityMap.get(name);
        if (entity == null) {
            throw new IllegalArgumentException(String.format("Invalid notation unable to find entity named %s", name));
        }

        return entity.getPath();
    }

    /**
     * True only for an entity marked multiple that also has a source field named "expression";
     * such keys take the template branch of convertToXPath.
     */
    private boolean isMultiCardinal(final String name) {
        XPathEntity entity = entityMap.get(name);
        if (entity == null) {
            throw new IllegalArgumentException(String.format("Invalid notation unable to find entity named %s", name));
        }

        if (entity.isMultiple()) {
            for (XPathSourceField field : entity.getSrcFields()) {
                if (field.getName().equals("expression")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the named field's index-0 expressions, or null when the entity has no such field.
     */
    private Collection<String> getExpressions(final String entityName, final String sourceField) {
        XPathEntity entity = entityMap.get(entityName);
        if (entity == null) {
            throw new IllegalArgumentException(String.format("Invalid notation unable to find entity named %s", entityName));
        }
        for (XPathSourceField field : entity.getSrcFields()) {
            if (field.getName().equals(sourceField)) {
                return field.getExpressions(0);
            }
        }
        return null;
    }

    public Collection<String> convertToXPath(final String keyName, final String... lookup) {
        final String[] tokens = keyName.split("\\.");
        StringBuilder builder = new StringBuilder();
        String pattern = "%s[%d]";
        Collection<String> xpathExprList = new ArrayList<String>();

        // Keys may have at most 20 dot-separated segments.
        if (tokens.length > 20) {
            throw new IllegalArgumentException("maximum depth supported is 20" + keyName);
        }

        if (tokens.length >= 2 && isMultiCardinal(tokens[0])) {
            String fieldName = "expression";
            int cardinal = 0;
            char ch = tokens[1].charAt(0);

            // A second segment not starting with an ASCII letter or '@' is read as the occurrence
            // number; otherwise it names the field.
            if (!CharUtils.isAsciiAlphaUpper(ch) && !CharUtils.isAsciiAlphaLower(ch) && (ch != '@')) {
                cardinal = getInteger(tokens[1]);
            } else {
                fieldName = tokens[1];
            }

            // A name-like third segment overrides the field, so "trade.2.price" reads field
            // "price" at occurrence 2.
            if (tokens.length >= 3) {
                ch = tokens[2].charAt(0);
                if (CharUtils.isAsciiAlphaUpper(ch) || CharUtils.isAsciiAlphaLower(ch) || (ch == '@')) {
                    fieldName = tokens[2];
                }
            }

            Collection<String> fieldExpressions = getExpressions(tokens[0], fieldName);
            for (String expr : fieldExpressions) {
                // Only the first "%d" of each template gets the occurrence; with occurrence 0 it
                // is left untouched.
                if (cardinal > 0) {
                    expr = expr.replaceFirst("%d", Integer.toString(cardinal));
                }
                // Lookup values fill "%s" placeholders in order, only when some were passed.
                if ((lookup != null) && (lookup.length > 0) && expr.contains("%s")) {
                    expr = String.format(expr, lookup);
                }
                xpathExprList.add(expr);
            }

        } else {
            String[] xpathTokens = new String[tokens.length];
            int j = 0;
            for (int i = 0; i < tokens.length; i++) {
                final String token = tokens[i];
                char ch = token.charAt(0);
                // The first name segment is replaced by the entity's root path; later ones become
                // "/name" steps.
                if (CharUtils.isAsciiAlphaUpper(ch) || CharUtils.isAsciiAlphaLower(ch) || (ch == '@')) {
                    xpathTokens[j++] = (i == 0) ? getRootPath(tokens[i]) : "/" + tokens[i];
                } else {
                    Integer offset = getInteger(tokens[i]);
                    if (offset == null) {
                        throw new IllegalArgumentException("unable to resolve token " + keyName);
                    }

                    // Index 0 is treated as 1, since XPath positions start at 1.
                    if (offset == 0) {
                        offset = 1;
                    }

                    // A numeric segment becomes a predicate on the previous step: with root
                    // "/doc/order", "order.items.0.@id" yields "/doc/order" + "/items[1]" +
                    // "/@id".
                    String prevToken = xpathTokens[j - 1];
                    xpathTokens[j - 1] = String.format(pattern, prevToken, offset);
                }
            }

            // Numeric segments take no slot, so trailing array entries stay null and are skipped.
            for (final String xpathToken : xpathTokens) {
                if (xpathToken != null) {
                    builder.append(xpathToken);
                }
            }
            
            xpathExprList.add(builder.toString());
        }

        return xpathExprList;
    }

}
