/*
 * Keeps a LinkedHashMap beside the Properties table: put and remove update both, and keys, keySet
 * and entrySet are served from the linked map.
 */
package cfdp.engine.ampcs;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that iterate and store their keys in the order they were first set.
 */
public class OrderedProperties extends Properties {
    private final Map<Object, Object> order = new LinkedHashMap<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // Putting an existing key again leaves it at its first position, since LinkedHashMap keeps
        // insertion order on reinsertion.
        order.put(key, value);
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(order.keySet());
    }

    @Override
    public Set<Object> keySet() {
        // Unmodifiable, so removal through a view can't leave the two maps out of step.
        return Collections.unmodifiableSet(order.keySet());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableSet(order.entrySet());
    }
}
