/*
 * Stand-in for the host database's value conversions; the host is not used here.
 */
package org.neo4j.kernel.impl.util;

import java.util.Map;

import org.neo4j.values.virtual.MapValue;

public final class ValueUtils {

    private ValueUtils() {}

    public static MapValue asMapValue(Map<String, ?> map) {
        return new MapValue(map);
    }
}
