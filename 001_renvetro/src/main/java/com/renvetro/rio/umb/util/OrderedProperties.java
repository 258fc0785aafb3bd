/*
 * Properties subclass that records each key in a LinkedHashSet as it is put. keySet and
 * stringPropertyNames therefore follow first-insertion order instead of hash order.
 */
package com.renvetro.rio.umb.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose keys and property names iterate in the order they were loaded or put, i.e. the
 * file's order.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Set<Object> orderedKeys = new LinkedHashSet<Object>();

    @Override
    public synchronized Object put(final Object key, final Object value) {
        // A repeated key keeps its original position while its value is replaced.
        orderedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(orderedKeys);
    }

    @Override
    public Set<String> stringPropertyNames() {
        final Set<String> names = new LinkedHashSet<String>();
        for (Object key : orderedKeys) {
            // Lists a key only when both the key and its value are Strings, as Properties itself
            // does.
            if (key instanceof String && get(key) instanceof String) {
                names.add((String) key);
            }
        }
        return Collections.unmodifiableSet(names);
    }
}
