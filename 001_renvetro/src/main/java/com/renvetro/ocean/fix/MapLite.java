/*
 * Minimal map-like contract for messages: tag lookup and storage, type, name, clone and raw map
 * access.
 */
package com.renvetro.ocean.fix;

import java.util.Map;

public interface MapLite<K, V> extends Cloneable 
{
	V get(K key);
	void put(K key, V value);
	String getType();
    String getName();
    void setName(String name);
   Object clone() throws CloneNotSupportedException;

   Map<String, String> getUnderlyingMap();

}
