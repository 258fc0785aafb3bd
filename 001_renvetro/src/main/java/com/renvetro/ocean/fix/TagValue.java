/*
 * Pairs a tag with its value, both of caller-chosen types.
 */
package com.renvetro.ocean.fix;

public interface TagValue<T, V> {
    
    public T tag();
    public V value();
}
