package org.neo4j.genai.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Sends the providers' requests over HTTP.
 */
public class HttpService {

    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * POSTs a JSON body with the given header name/value pairs and returns what the handler makes
     * of the response body, which is closed afterwards. A status outside 2xx is an error.
     */
    public <T> T postJson(URI uri, String body, Function<InputStream, T> handler, String... headers) {
        var request = HttpRequest.newBuilder(uri)
                .header("Content-Type", "application/json")
                .headers(headers)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        try {
            var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (var responseBody = response.body()) {
                if (response.statusCode() / 100 != 2) {
                    throw new IOException("POST %s returned status %d: %s"
                            .formatted(uri, response.statusCode(), new String(responseBody.readAllBytes(), StandardCharsets.UTF_8)));
                }
                return handler.apply(responseBody);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + uri, e);
        }
    }
}
