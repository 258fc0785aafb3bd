/*
 * Wraps a received JMS message together with its converted content and a metadata map, and exposes
 * them through the Payload interface. Property lookups combine the supplied metadata with the JMS
 * message's own properties. Field accessors parse the content, as a String, into an RIOMessage
 * through the DataExtractor once and cache it. Each extracted field is then coerced into the
 * requested type, and null is returned when the value is neither a String nor that type.
 */
package com.renvetro.rio.umb.subscribe.payload.internal.jms;

import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.subscribe.exception.UmbSubscriptionException;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.DataExtractor;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.RIOMessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

class JmsPayload<T> implements Payload<T> {

    private final Message message;
    private final T content;
    private final Map<Key, Object> metaData;
    private final DataExtractor extractor;
    /**
     * Stays null until the first field accessor runs. It is not synchronized, so concurrent first
     * calls may each parse the content.
     */
    private RIOMessage msg;

    JmsPayload(Message message, T content, Map<Key, Object> metaData, DataExtractor extractor) {
        this.message = message;
        this.content = content;
        this.metaData = metaData ;
        this.extractor = extractor;
    }

    @Override
    public final T getContent() {
        return content;
    }

    @Override
    public final Object getProperty(Key key) {
        return metaData.get(key);
    }

    protected final Message getMessage() {
        return message;
    }

    @Override
    public Map<Object, Object> getPropertyMap() {
    	// Copies metaData first so that JMS message properties are put afterwards and replace any
    	// metadata entry with an equal key; the caller-supplied map itself is never modified.
    	Map<Object, Object> properties = new HashMap<Object, Object>(this.metaData);
    	Enumeration enumList = null;
    	try {
    		//noinspection unchecked
    		enumList = message.getPropertyNames();
    		while(enumList.hasMoreElements()){
    			String key = (String)enumList.nextElement();
    			properties.put(key, message.getObjectProperty(key));
    		}
		} 
    	catch (JMSException e) {
    		// Any JMSException while listing or reading properties is rethrown unchecked, so
    		// callers never receive a partially filled map.
    		throw new UmbSubscriptionException("Unable to retrieve metaData from Payload", e);
		}
    	return properties;
    }

    private RIOMessage getRIOMessage() {
        // Parsed lazily from the content and cached
        if (msg == null) {
            // The content is cast to String, so a payload whose content is not a String throws
            // ClassCastException on the first field access.
            msg = extractor.createRIOMessage((String) getContent());
        }
        return msg;
    }

    @Override
    public String getFieldAsString(String field) {
        Object o = extractor.getField(getRIOMessage(), field);
        if (o instanceof String) {
          return (String) o;
        }

        return null;
    }

    @Override
    public Integer getFieldAsInteger(String field) {
        Object o = extractor.getField(getRIOMessage(), field);
        if (o instanceof String) {
            // A String field such as "42" is parsed to 42, while a non-numeric string throws
            // NumberFormatException instead of returning null.
            return Integer.parseInt((String) o);
        } else if (o instanceof Integer) {
            // A Long or other numeric value that is not an Integer falls through to null; the
            // Double and Long accessors follow the same pattern.
            return (Integer) o;
        }
        return null;
    }

    @Override
    public Double getFieldAsDouble(String field) {
        Object o = extractor.getField(getRIOMessage(), field);
        if (o instanceof String) {
            return Double.parseDouble((String) o);
        } else if (o instanceof Double) {
            return (Double) o;
        }
        return null;
    }

    @Override
    public Long getFieldAsLong(String field) {
        Object o =  extractor.getField(getRIOMessage(), field);
        if (o instanceof String) {
            return Long.parseLong((String) o);
        } else if (o instanceof Long) {
            return (Long) o;
        }
        return null;
    }

    @Override
    public Map<String, Object> getAllFields() {
        return extractor.allFields(getRIOMessage());
    }

    @Override
    public String getFieldAsString(String field, String... lookup) {
        // The lookup arguments are passed to the extractor unchanged; the type coercion below
        // matches the single-argument overloads.
        Object o = extractor.getField(getRIOMessage(), field, lookup);
        if (o instanceof String) {
          return (String) o;
        }

        return null;
    }

    @Override
    public Integer getFieldAsInteger(String field, String... lookup) {
        Object o = extractor.getField(getRIOMessage(), field, lookup);
        if (o instanceof String) {
            return Integer.parseInt((String) o);
        } else if (o instanceof Integer) {
            return (Integer) o;
        }
        return null;
    }

    @Override
    public Double getFieldAsDouble(String field, String... lookup) {
        Object o = extractor.getField(getRIOMessage(), field, lookup);
        if (o instanceof String) {
            return Double.parseDouble((String) o);
        } else if (o instanceof Double) {
            return (Double) o;
        }
        return null;
    }

    @Override
    public Long getFieldAsLong(String field, String... lookup) {
        Object o = extractor.getField(getRIOMessage(), field, lookup);
        if (o instanceof String) {
            return Long.parseLong((String) o);
        } else if (o instanceof Long) {
            return (Long) o;
        }
        return null;
    }



}
