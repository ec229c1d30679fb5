/*
 * Keeps one shared Jackson ObjectMapper and turns JSON failures into the plug-in's exceptions.
 * Text that does not parse becomes MalformedGenAIResponseException, other read failures become
 * UncheckedIOException, and a field that is absent or JSON null is reported with the provider's
 * name.
 */
package org.neo4j.genai.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class JsonUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtils() {}

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Reads a whole reply; a body that is not JSON is a malformed reply.
     */
    public static JsonNode readTree(InputStream in) {
        try {
            return OBJECT_MAPPER.readTree(in);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so it must be caught first.
            // Otherwise a bad body would surface as an I/O failure instead of a malformed reply.
            throw new MalformedGenAIResponseException("The response is not valid JSON: " + e.getOriginalMessage());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the field, which must be present and not null.
     */
    public static JsonNode getExpectedFrom(String provider, JsonNode node, String field) {
        var value = node.get(field);
        // get gives null for a missing field, and isNull covers an explicit JSON null; both count
        // as absent.
        if (value == null || value.isNull()) {
            throw new MalformedGenAIResponseException(
                    "The response from %s has no '%s'".formatted(provider, field));
        }
        return value;
    }
}
