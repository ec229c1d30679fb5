package org.neo4j.genai.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.values.virtual.MapValue;

/**
 * Reads the values of the host database's maps.
 */
public final class Parameters {

    private Parameters() {}

    /**
     * Returns a new instance of the type whose public fields are filled from the map's entries of
     * the same name. Every field needs an entry.
     */
    public static <T> T parse(Class<T> type, MapValue conf) {
        try {
            var parameters = type.getDeclaredConstructor().newInstance();
            for (var field : type.getFields()) {
                var value = conf.get(field.getName());
                if (value == null) {
                    throw new IllegalArgumentException("The configuration has no '%s'".formatted(field.getName()));
                }
                field.set(parameters, value);
            }
            return parameters;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * Returns the map as plain Java maps, lists, strings, numbers and booleans, nested values
     * included.
     */
    public static Object toJavaMap(MapValue map) {
        return plain(map);
    }

    private static Object plain(Object value) {
        return switch (value) {
            case MapValue map -> {
                var entries = new LinkedHashMap<String, Object>();
                map.foreach(entries::put);
                yield plain(entries);
            }
            case Map<?, ?> map -> {
                var result = new LinkedHashMap<String, Object>();
                map.forEach((key, entry) -> result.put(String.valueOf(key), plain(entry)));
                yield result;
            }
            case List<?> list -> {
                var result = new ArrayList<Object>();
                list.forEach(entry -> result.add(plain(entry)));
                yield result;
            }
            case null, default -> value;
        };
    }
}
