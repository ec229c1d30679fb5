/*
 * Stand-in for the host database's map value type; the host is not used here. It holds the
 * entries as plain Java values, in the order given.
 */
package org.neo4j.values.virtual;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class MapValue {

    private final Map<String, Object> entries;

    public MapValue(Map<String, ?> entries) {
        this.entries = new LinkedHashMap<>(entries);
    }

    /**
     * Returns the value of the key, or null when the map has no such key.
     */
    public Object get(String key) {
        return entries.get(key);
    }

    public void foreach(BiConsumer<String, Object> action) {
        entries.forEach(action);
    }
}
