package org.neo4j.genai.util;

/**
 * Raised when a provider's reply does not have the shape that was asked for.
 */
public class MalformedGenAIResponseException extends RuntimeException {
    public MalformedGenAIResponseException(String message) {
        super(message);
    }
}
