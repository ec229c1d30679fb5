/*
 * Implements a TextDecide provider that posts all questions in one JSON request to a fixed
 * endpoint and maps the keyed answers back to Answer records. configure parses the token and model
 * from the user's map into an Implementation record. That record builds the payload with the
 * questions keyed by name, posts it through postJson with a bearer header, and reads the reply by
 * the same names. Yes/no questions use the type "noul", and choice and score questions send their
 * options as criteria. For a score, the reply's legend labels are matched back against those
 * criteria strings to recover the level names.
 */
package org.neo4j.genai.ai.text.decide.provider.typesafe;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

import org.neo4j.genai.GenAIConfig;
import org.neo4j.genai.ai.provider.openai.OpenAiRequestSupport;
import org.neo4j.genai.ai.text.decide.Answer;
import org.neo4j.genai.ai.text.decide.Question;
import org.neo4j.genai.ai.text.decide.TextDecide;
import org.neo4j.genai.util.HttpService;
import org.neo4j.genai.util.JsonUtils;
import org.neo4j.genai.util.MalformedGenAIResponseException;
import org.neo4j.util.VisibleForTesting;
import org.neo4j.values.virtual.MapValue;

public class Typesafe implements TextDecide.Provider {

    private static final String DEFAULT_BASE_URL = "https://api.typesafe.ai/v1";
    private static final String DEFAULT_API_PATH = "/systemone";
    /**
     * The endpoint is fixed when the provider is built, and configure passes it to every
     * Implementation.
     */
    private final URI endpoint;

    public Typesafe() {
        this(DEFAULT_BASE_URL);
    }

    @VisibleForTesting
    public Typesafe(String baseUrl) {
        // The path is joined as plain text, so a base URL ending in a slash would produce a double
        // slash.
        this.endpoint = URI.create(baseUrl + DEFAULT_API_PATH);
    }

    /**
     * Both fields are filled from the configuration map by Parameters.parse in configure.
     */
    public static class Parameters {
        public String token;
        public String model;
    }

    @Override
    public String name() {
        return "Typesafe";
    }

    @Override
    public Class<Parameters> paramType() {
        return Parameters.class;
    }

    @Override
    public TextDecide.Provider.Implementation configure(HttpService httpService, MapValue conf, GenAIConfig genAIConfig) {
        // The fully qualified name is needed because the nested Parameters class hides the util
        // class of the same name.
        return new Implementation(
                name(), endpoint, httpService, org.neo4j.genai.util.Parameters.parse(Parameters.class, conf));
    }

    record Implementation(String name, URI endpoint, HttpService httpService, Parameters params)
            implements TextDecide.Provider.Implementation, OpenAiRequestSupport {

        @Override
        public String[] authHeader() {
            // Sends the token from the configuration as a bearer token.
            return new String[] {"Authorization", "Bearer " + params.token};
        }

        @Override
        public List<Answer> decide(String input, List<Question> questions) {
            // The questions are captured in the response callback because the reply is matched
            // against them by name.
            return postJson(payload(input, questions), responseStream -> parseResponse(responseStream, questions));
        }

        private Map<String, Object> payload(String input, List<Question> questions) {
            var payload = new LinkedHashMap<String, Object>();
            payload.put("model", params.model);
            // The input text is sent under the key "state", and the questions go in a map keyed by
            // question name, in list order.
            payload.put("state", input);
            var request = new LinkedHashMap<String, Object>();
            for (var question : questions) {
                request.put(question.name(), toRequest(question));
            }
            payload.put("questions", request);
            return payload;
        }

        @VisibleForTesting
        static Map<String, Object> toRequest(Question question) {
            var request = new LinkedHashMap<String, Object>();
            switch (question) {
                case Question.Predicate p -> {
                    request.put("type", "noul");
                    var criteria = criteria(p);
                    // A yes/no question sends criteria only when at least one meaning is set.
                    if (!criteria.isEmpty()) {
                        request.put("criteria", criteria);
                    }
                }
                case Question.Choice c -> {
                    request.put("type", "choice");
                    var criteria = new LinkedHashMap<String, String>();
                    c.choices()
                            .forEach((value, description) ->
                                    criteria.put(value, description == null ? value : description));
                    request.put("criteria", criteria);
                }
                case Question.Score s -> {
                    request.put("type", "score");
                    // Score levels go as an ordered list of strings, which level() rebuilds later
                    // to map the reply's labels back.
                    request.put("criteria", criteria(s));
                }
            }
            // Instructions are added last for every kind of question.
            request.put("instructions", question.instructions());
            return request;
        }

        private static Map<String, Object> criteria(Question.Predicate question) {
            var criteria = new LinkedHashMap<String, Object>();
            if (question.whenTrue() != null) {
                criteria.put("true", question.whenTrue());
            }
            if (question.whenFalse() != null) {
                criteria.put("false", question.whenFalse());
            }
            return criteria;
        }

        /**
         * Each level becomes "name: description", or just "name" when the description is null. The
         * order follows the question's levels.
         */
        private static List<String> criteria(Question.Score question) {
            return question.levels().entrySet().stream()
                    .map(level -> level.getValue() == null
                            ? level.getKey()
                            : level.getKey() + ": " + level.getValue())
                    .toList();
        }

        private List<Answer> parseResponse(InputStream responseStream, List<Question> questions) {
            var root = JsonUtils.readTree(responseStream);
            // getExpectedFrom is used for the required answers field, and its kind is checked
            // separately.
            var answers = JsonUtils.getExpectedFrom(name, root, "answers");
            if (!answers.isObject()) {
                throw new MalformedGenAIResponseException("Expected 'answers' to be an object");
            }
            var result = new ArrayList<Answer>(questions.size());
            for (var question : questions) {
                // Answers are looked up by question name, so the result follows the question
                // order, not the order of the reply.
                var node = answers.get(question.name());
                if (node == null) {
                    throw new MalformedGenAIResponseException(
                            "The response from %s has no answer for question '%s'".formatted(name, question.name()));
                }
                result.add(parseAnswer(question, node));
            }
            return result;
        }

        private Answer parseAnswer(Question question, JsonNode node) {
            var questionName = question.name();
            var type = JsonUtils.getExpectedFrom(name, node, "type").asText();
            var expectedType =
                    switch (question) {
                        case Question.Predicate p -> "noul";
                        case Question.Choice c -> "choice";
                        case Question.Score s -> "score";
                    };
            // The type in the reply must match the kind of question that was asked, so each answer
            // is built from the fields its kind requires.
            if (!expectedType.equals(type)) {
                throw new MalformedGenAIResponseException(
                        "The response from %s has an answer of type '%s' for question '%s', expected '%s'"
                                .formatted(name, type, questionName, expectedType));
            }
            return switch (type) {
                case "noul" -> new Answer.PredicateAnswer(questionName, number(node, "noul"));
                // The choice and confidence are taken from the reply as given. The probabilities
                // keep the reply's option keys and are not normalised.
                case "choice" -> new Answer.ChoiceAnswer(
                        questionName,
                        JsonUtils.getExpectedFrom(name, node, "choice").asText(),
                        number(node, "confidence"),
                        probabilities(node, null, question));
                case "score" -> {
                    // Only score answers carry a legend, which translates the probability keys
                    // into labels.
                    var legend = JsonUtils.getExpectedFrom(name, node, "legend");
                    yield new Answer.ScoreAnswer(
                            questionName,
                            number(node, "score"),
                            number(node, "confidence"),
                            probabilities(node, legend, question));
                }
                default -> throw new MalformedGenAIResponseException(
                        "The response from %s has an answer of unknown type '%s'".formatted(name, type));
            };
        }

        /**
         * Checks that the field is a JSON number before reading it as a double, so a string or
         * boolean is rejected instead of becoming zero.
         */
        private double number(JsonNode node, String property) {
            var value = JsonUtils.getExpectedFrom(name, node, property);
            if (!value.isNumber()) {
                throw new MalformedGenAIResponseException("Expected '%s' to be a number".formatted(property));
            }
            return value.asDouble();
        }

        private SequencedMap<String, Double> probabilities(JsonNode node, JsonNode legend, Question question) {
            // Builds the map in the order of the reply's properties and does not fill in or reject
            // options.
            var probabilities = JsonUtils.getExpectedFrom(name, node, "probabilities");
            if (!probabilities.isObject()) {
                throw new MalformedGenAIResponseException("Expected 'probabilities' to be an object");
            }
            var result = new LinkedHashMap<String, Double>();
            probabilities.properties().forEach(probability -> {
                if (!probability.getValue().isNumber()) {
                    throw new MalformedGenAIResponseException(
                            "Expected the probability of '%s' to be a number".formatted(probability.getKey()));
                }
                var key = legend == null
                        ? probability.getKey()
                        : level(legend, probability.getKey(), (Question.Score) question);
                result.put(key, probability.getValue().asDouble());
            });

            return result;
        }

        /**
         * Maps an index from the legend of the response to its label, and that label back to the level
         * whose criterion it matches. A label that matches no criterion that was sent is returned as given.
         */
        private String level(JsonNode legend, String index, Question.Score question) {
            // The index is the probability key, looked up as a field name of the legend object.
            var level = legend.get(index);
            if (level == null) {
                throw new MalformedGenAIResponseException(
                        "The legend in the response from %s has no label for index %s".formatted(name, index));
            }
            var labels = List.copyOf(question.levels().keySet());
            // Rebuilds the criteria strings that were sent and finds the label's position. With
            // levels low (few) and high (no description), the criteria are "low: few" and "high",
            // so the label "low: few" maps back to low.
            var sentCriteria = criteria(question);
            var position = sentCriteria.indexOf(level.asText());
            // A label that matches no sent criterion is kept as the key, so the map may hold names
            // that are not level names.
            return position < 0 ? level.asText() : labels.get(position);
        }
    }
}
