package org.neo4j.genai.ai.provider.openai;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.function.Function;

import org.neo4j.genai.util.HttpService;
import org.neo4j.genai.util.JsonUtils;

/**
 * Posts JSON requests to a provider's endpoint with its authentication header.
 */
public interface OpenAiRequestSupport {
    URI endpoint();

    HttpService httpService();

    /**
     * One header, as a name followed by its value.
     */
    String[] authHeader();

    default <T> T postJson(Object payload, Function<InputStream, T> handler) {
        try {
            var body = JsonUtils.getObjectMapper().writeValueAsString(payload);
            return httpService().postJson(endpoint(), body, handler, authHeader());
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
