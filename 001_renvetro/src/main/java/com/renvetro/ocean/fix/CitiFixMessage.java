/*
 * Holds one tagged message as a tag-to-value HashMap alongside its raw text and bytes, a type, an
 * optional display name and a separately set byte array. put and get act on the map directly.
 * getTagValues returns a copy, whereas getUnderlyingMap and keySet expose the live map, whose size
 * the matching engine reads to cap group counts.
 */
package com.renvetro.ocean.fix;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CitiFixMessage implements MapLite<String, String> {
    protected final Map<String, String> tagValues;
    protected String raw;
    protected byte[] rawBytes;
    protected String type;
    protected String name; // override default fix message type name with this

    protected byte[] significantBytes;

    public CitiFixMessage() {
	tagValues = new HashMap<String, String>();
    }
   
    /**
     * Copies only the tag entries; raw text, bytes, type, name and significant bytes stay null
     * here.
     */
    public CitiFixMessage(CitiFixMessage msg) {
	tagValues = new HashMap<String, String>(msg.tagValues);
    }
    
    public void put(String tag, String value) {
	tagValues.put(tag, value);
    }
    
    public String get(String tag) {
	return tagValues.get(tag);
    }
    
    /**
     * Replaces the stored raw text instead of extending it; the bytes come from String.getBytes
     * with the platform default charset.
     */
    public void append(String msg) {
	raw = msg;
	rawBytes = msg.getBytes();
    }
    
    public String getRawMessage() {
	return raw;
    }
    
    public byte[] getRawBytes() {
	return rawBytes;
    }
    
    public void clearRawBytes() {
    	rawBytes = null;
    }

    public Set<String> keySet() {
	return tagValues.keySet();
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A blank name, such as null or spaces, falls back to the type, so this returns null only when
     * the name is blank and no type is set.
     */
    public String getName() {
        return (StringUtils.isBlank(name)) ? type : name;
    }

    /* we don't support clone
     */
    @Override
    public Object clone() {
        // Throws the unchecked UnsupportedOperationException, although MapLite declares
        // CloneNotSupportedException.
        throw new UnsupportedOperationException( this.getClass().getName() + " does not support clone() method.");
    }

    public byte[] getSignificantBytes() {
        return significantBytes;
    }

    public void setSignificantBytes(byte[] bytes) {
        this.significantBytes = bytes;
    }

	public String toString() {
	    // Entry order follows HashMap iteration, not insertion order.
	    StringBuilder sb = new StringBuilder("type:").append(type).append(":");
	    for (Map.Entry<String, String> entry : tagValues.entrySet()) {
	        sb.append(entry.getKey()).append("=").append(entry.getValue()).append("|");
	    }
	    return sb.toString();
	}

    public Map<String, String> getTagValues() {
        return new HashMap<String, String>(tagValues);
    }

    public Map<String, String> getUnderlyingMap() {
        return tagValues;
    }

}
