/*
 * Holds an ordered string-to-string map read from the optional entries wrapper of an
 * odac-configuration XML root. The map is exposed only as a read-only view, and hasEntries tells
 * callers whether it was set.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "odac-configuration")
public class OdacConfiguration implements Serializable{
    @XmlElementWrapper(name="entries", required=false)
    private LinkedHashMap<String, String> configuration;
    
    public final Map<String,String> getConfiguration() {
        // Returns null rather than an empty map when no entries were read; otherwise it returns a
        // read-only view that still reflects the underlying map.
        if(configuration == null){
            return null;
        }else{
            return Collections.unmodifiableMap(configuration);            
        }
    }

    /**
     * True whenever the map exists, even if it is empty, so it reports presence, not size.
     */
    public final boolean hasEntries(){
        if (configuration != null) {
            return true;
        }
        return false;
    }    
}
