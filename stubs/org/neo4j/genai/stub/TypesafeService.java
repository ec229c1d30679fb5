/*
 * Stand-in for the remote Typesafe service, which can't be reached from here: an HTTP server on
 * loopback that serves POST /v1/systemone. It needs a bearer token and answers every question
 * under its name, with numbers computed from how often the words of each criterion, of four letters
 * or more, occur in the text.
 */
package org.neo4j.genai.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.neo4j.genai.util.JsonUtils;

public final class TypesafeService implements AutoCloseable {

    private final HttpServer server;

    /**
     * Starts the server on a free loopback port.
     */
    public TypesafeService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/systemone", this::handle);
        server.start();
    }

    public String baseUrl() {
        var address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.matches("Bearer \\S+")) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            var request = JsonUtils.readTree(exchange.getRequestBody());
            var words = StructuredCompleter.words(request.path("state").asText());
            var answers = JsonUtils.getObjectMapper().createObjectNode();
            request.path("questions").properties().forEach(question ->
                    answers.set(question.getKey(), answer(question.getValue(), words)));
            var body = JsonUtils.getObjectMapper().writeValueAsBytes(
                    JsonUtils.getObjectMapper().createObjectNode().set("answers", answers));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static ObjectNode answer(JsonNode question, List<String> words) {
        var type = question.path("type").asText();
        var criteria = question.path("criteria");
        var answer = JsonUtils.getObjectMapper().createObjectNode().put("type", type);
        if (type.equals("noul")) {
            // Yes weighs the words of the true criterion, or of the instructions when it is not set.
            var yes = StructuredCompleter.weight(
                    words, criteria.has("true") ? criteria.get("true").asText() : question.path("instructions").asText());
            var no = StructuredCompleter.weight(words, criteria.path("false").asText());
            return answer.put("noul", yes / (yes + no));
        }
        var keys = new ArrayList<String>();
        var weights = new ArrayList<Double>();
        var legend = answer.objectNode();
        if (type.equals("choice")) {
            criteria.properties().forEach(option -> {
                keys.add(option.getKey());
                weights.add(StructuredCompleter.weight(words, option.getKey() + " " + option.getValue().asText()));
            });
        } else {
            for (var level : criteria) {
                legend.put(String.valueOf(keys.size()), level.asText());
                keys.add(String.valueOf(keys.size()));
                weights.add(StructuredCompleter.weight(words, level.asText()));
            }
        }
        var sum = weights.stream().mapToDouble(Double::doubleValue).sum();
        var probabilities = answer.putObject("probabilities");
        var best = 0;
        var expected = 0.0d;
        for (var i = 0; i < keys.size(); i++) {
            probabilities.put(keys.get(i), weights.get(i) / sum);
            best = weights.get(i) > weights.get(best) ? i : best;
            expected += i * weights.get(i) / sum;
        }
        if (type.equals("choice")) {
            answer.put("choice", keys.get(best));
        } else {
            answer.put("score", expected).set("legend", legend);
        }
        return answer.put("confidence", weights.get(best) / sum);
    }
}
