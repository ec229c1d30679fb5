/*
 * Runs each test against a loopback HTTP server that records the Authorization header and the
 * parsed JSON body, then replies with the status and text the test set beforehand. The decide
 * helper configures a fresh Typesafe against that server with token and model, and sends one text
 * with three questions. The tests check the request built from the questions, how a reply maps
 * back into answers, and which errors are raised for malformed replies, HTTP failures and a
 * missing token.
 */
package org.neo4j.genai.ai.text.decide.provider.typesafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.neo4j.genai.GenAIConfig;
import org.neo4j.genai.ai.text.decide.Answer;
import org.neo4j.genai.ai.text.decide.Question;
import org.neo4j.genai.ai.text.decide.TextDecide;
import org.neo4j.genai.util.HttpService;
import org.neo4j.genai.util.JsonUtils;
import org.neo4j.genai.util.MalformedGenAIResponseException;
import org.neo4j.kernel.impl.util.ValueUtils;

class TypesafeTest {

    private static final List<Question> QUESTIONS = List.of(
            new Question.Predicate("angry", "Is it angry?", "shouting", null),
            new Question.Choice("topic", "Which topic?", ordered("billing", "money", "other", null)),
            new Question.Score("urgency", "How urgent?", ordered("low", "can wait", "high", null)));

    private HttpServer server;
    /**
     * The handler reads status and reply on each request, so decide assigns them before sending.
     */
    private int status;
    private String reply;
    private String authorization;
    private JsonNode request;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/systemone", exchange -> {
            try (exchange) {
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                request = JsonUtils.readTree(exchange.getRequestBody());
                var body = reply.getBytes(StandardCharsets.UTF_8);
                // The response length must be sent before the body is written.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void decidesAllQuestionsInOneRequest() throws Exception {
        // The reply lists urgency first, yet the answers come back in question order. The score's
        // probabilities and legend are keyed by level index. The answer keeps the reply's score,
        // 0.8, unchanged and maps index 0 to low and 1 to high.
        var answers = decide(200, """
                {"answers": {
                  "urgency": {"type": "score", "score": 0.8, "confidence": 0.8,
                              "probabilities": {"0": 0.2, "1": 0.8}, "legend": {"0": "low: can wait", "1": "high"}},
                  "angry": {"type": "noul", "noul": 0.9},
                  "topic": {"type": "choice", "choice": "billing", "confidence": 0.7,
                            "probabilities": {"billing": 0.7, "other": 0.3}}}}""");

        // The token is sent as a bearer token.
        assertEquals("Bearer secret", authorization);
        // The text travels as state and each question is keyed by its name. A predicate sends only
        // its true criterion when whenFalse is null. A choice option without a description is sent
        // with its own name as the criterion. Score levels become an array of "name: description"
        // or bare names, lowest first. Jackson object equality ignores field order.
        assertEquals(JsonUtils.getObjectMapper().readTree("""
                {"model": "m1", "state": "Pay now!", "questions": {
                  "angry": {"type": "noul", "criteria": {"true": "shouting"}, "instructions": "Is it angry?"},
                  "topic": {"type": "choice", "criteria": {"billing": "money", "other": "other"},
                            "instructions": "Which topic?"},
                  "urgency": {"type": "score", "criteria": ["low: can wait", "high"],
                              "instructions": "How urgent?"}}}"""), request);
        assertEquals(List.of(
                new Answer.PredicateAnswer("angry", 0.9),
                new Answer.ChoiceAnswer("topic", "billing", 0.7, ordered("billing", 0.7, "other", 0.3)),
                new Answer.ScoreAnswer("urgency", 0.8, 0.8, ordered("low", 0.2, "high", 0.8))), answers);
    }

    @Test
    void rejectsMalformedReplies() {
        var angry = "\"angry\": {\"type\": \"noul\", \"noul\": 0.9}";
        var topic = "\"topic\": {\"type\": \"choice\", \"choice\": \"other\", \"confidence\": 1, \"probabilities\": {}}";
        var urgency = "\"urgency\": {\"type\": \"score\", \"score\": 0, \"confidence\": 1,"
                + " \"probabilities\": {\"0\": 1}, \"legend\": {%s}}";
        var low = urgency.formatted("\"0\": \"low\"");
        // The cases are: a missing urgency answer, a predicate answered with type choice, a noul
        // value sent as a string, and a legend with no label for index 0.
        Map.of(
                        angry + "," + topic, "no answer for question 'urgency'",
                        angry.replace("noul\",", "choice\",") + "," + topic + "," + low, "of type 'choice' for question 'angry'",
                        angry.replace("0.9", "\"0.9\"") + "," + topic + "," + low, "'noul' to be a number",
                        angry + "," + topic + "," + urgency.formatted("\"1\": \"low\""), "no label for index 0")
                .forEach((answers, message) -> assertTrue(assertThrows(
                                MalformedGenAIResponseException.class,
                                () -> decide(200, "{\"answers\": {" + answers + "}}"))
                        .getMessage()
                        .contains(message)));
        // A non-2xx status becomes UncheckedIOException carrying the status and the body text.
        var error = assertThrows(UncheckedIOException.class, () -> decide(429, "slow down"));
        assertTrue(error.getMessage().contains("429") && error.getMessage().contains("slow down"));
        // The missing token is caught while parsing the configuration, before any request.
        var noToken = assertThrows(IllegalArgumentException.class, () -> new Typesafe(baseUrl())
                .configure(new HttpService(), ValueUtils.asMapValue(Map.of("model", "m1")), new GenAIConfig()));
        assertTrue(noToken.getMessage().contains("'token'"));
    }

    private List<Answer> decide(int status, String reply) {
        this.status = status;
        this.reply = reply;
        // A new provider is configured on every call, so each test sees the current server
        // address.
        TextDecide.Provider.Implementation typesafe = new Typesafe(baseUrl())
                .configure(
                        new HttpService(),
                        ValueUtils.asMapValue(Map.of("token", "secret", "model", "m1")),
                        new GenAIConfig());
        return typesafe.decide("Pay now!", QUESTIONS);
    }

    private String baseUrl() {
        // The handler is registered under /v1/systemone, so only requests to that path under this
        // base reach it.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/v1";
    }

    /**
     * Keeps the two entries in the given order and allows a null value.
     */
    private static <V> SequencedMap<String, V> ordered(String first, V value, String second, V value2) {
        var map = new LinkedHashMap<String, V>();
        map.put(first, value);
        map.put(second, value2);
        return map;
    }
}
