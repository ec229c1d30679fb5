/*
 * Drives StructuredDecide.decide with lambda completers that check the prompt and schema they are
 * given and return a fixed reply map. The tests then check how the reply's probabilities become
 * answers. Questions are keyed q0, q1, q2 by position in the prompt and schema, but errors and
 * answers use the question names. The helpers build the ordered maps and two-entry probability
 * lists that the replies and expected answers need.
 */
package org.neo4j.genai.ai.text.decide.provider.structured;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

import org.junit.jupiter.api.Test;
import org.neo4j.genai.ai.text.decide.Answer;
import org.neo4j.genai.ai.text.decide.Question;
import org.neo4j.genai.util.MalformedGenAIResponseException;
import org.neo4j.genai.util.Parameters;
import org.neo4j.kernel.impl.util.ValueUtils;

class StructuredDecideTest {

    private static final List<Question> QUESTIONS = List.of(
            new Question.Predicate("angry", "Is it angry?", "shouting", null),
            new Question.Choice("topic", "Which topic?", ordered("billing", "money", "other", null, "spam", null)),
            new Question.Score("urgency", "How urgent?", ordered("low", null, "mid", null, "high", null)));

    @Test
    void decidesAllQuestionsInOneCall() {
        var answers = StructuredDecide.decide(
                (prompt, schema) -> {
                    // The input is written JSON-quoted on the line after "Input:", so the inner
                    // quotes appear escaped.
                    assertTrue(prompt.contains("Input:\n\"He said \\\"pay\\\"\"\n"));
                    // The predicate's null whenFalse produces no "No means" line, and a blank line
                    // separates question blocks.
                    assertTrue(prompt.contains("q0 (yes/no): Is it angry?\n  Yes means: shouting\n\nq1 (choice)"));
                    // An option with a null description is listed by its name alone, without a
                    // colon.
                    assertTrue(prompt.contains("q1 (choice): Which topic?\n  Options:\n  - billing: money\n  - other\n"));
                    assertTrue(prompt.contains("q2 (score): How urgent?\n  Levels, from lowest to highest:\n  - low\n"));
                    var properties = (Map<?, ?>) ((Map<?, ?>) Parameters.toJavaMap(schema)).get("properties");
                    // Schema properties follow question order.
                    assertEquals(List.of("q0", "q1", "q2"), List.copyOf(properties.keySet()));
                    assertEquals(
                            List.of("low", "mid", "high"),
                            at(properties, "q2", "properties", "probabilities", "items", "properties", "level", "enum"));
                    // q1 is normalised over its sum of 1.2: billing 0.3 gives 0.25, other 0.9
                    // gives 0.75, and spam, absent from the reply, gives 0.0. The most probable
                    // option, other, is the choice, with confidence 0.75. For q2 the sum is 0.5,
                    // so mid becomes 0.25, high 0.75 and low 0. The score is the expected level
                    // index, 0·0 + 1·0.25 + 2·0.75 = 1.75.
                    return ValueUtils.asMapValue(Map.of(
                            "q0", Map.of("probability", 1),
                            "q1", probabilities("choice", "billing", 0.3, "other", 0.9),
                            "q2", probabilities("level", "mid", 0.125, "high", 0.375)));
                },
                "test",
                "He said \"pay\"",
                QUESTIONS);

        assertEquals(
                List.of(
                        new Answer.PredicateAnswer("angry", 1),
                        new Answer.ChoiceAnswer(
                                "topic", "other", 0.75, ordered("billing", 0.25, "other", 0.75, "spam", 0.0)),
                        new Answer.ScoreAnswer("urgency", 1.75, 0.75, ordered("low", 0.0, "mid", 0.25, "high", 0.75))),
                answers);
    }

    @Test
    void breaksTiesByOptionOrder() {
        // spam and other tie at 0.5. The answer is other because it comes before spam in the
        // question's options.
        var answer = (Answer.ChoiceAnswer) decide(probabilities("choice", "spam", 0.5, "other", 0.5)).get(1);
        assertEquals("other", answer.choice());
    }

    @Test
    void rejectsMalformedReplies() {
        // Each case needs only its own message, so the unspecified iteration order of Map.of does
        // not matter. The cases cover a name outside the options, a repeated option, all-zero
        // weights (which cannot be normalised), and a value above 1.
        Map.of(
                        probabilities("choice", "eggs", 0.5, "other", 0.5), "unknown option 'eggs'",
                        probabilities("choice", "other", 0.5, "other", 0.5), "more than one probability",
                        probabilities("choice", "other", 0, "spam", 0), "probabilities of zero",
                        probabilities("choice", "other", 1.5, "spam", 0), "not a number between 0 and 1")
                .forEach((topic, message) -> assertTrue(assertThrows(
                                MalformedGenAIResponseException.class, () -> decide(topic))
                        .getMessage()
                        .contains(message)));
        // The reply answers only q0, and the first unanswered question is named in the message by
        // its name, topic, rather than by its key q1.
        var missing = assertThrows(
                MalformedGenAIResponseException.class,
                () -> StructuredDecide.decide(
                        (prompt, schema) -> ValueUtils.asMapValue(Map.of("q0", Map.of("probability", 0.5))),
                        "test",
                        "text",
                        QUESTIONS));
        assertTrue(missing.getMessage().contains("no answer for question 'topic'"));
    }

    /**
     * Keeps q0 and q2 valid so that any failure or result comes from the given topic reply.
     */
    private static List<Answer> decide(Map<String, Object> topic) {
        return StructuredDecide.decide(
                (prompt, schema) -> ValueUtils.asMapValue(Map.of(
                        "q0", Map.of("probability", 0.5),
                        "q1", topic,
                        "q2", probabilities("level", "low", 1, "high", 0))),
                "test",
                "text",
                QUESTIONS);
    }

    /**
     * Builds two entries, each pairing label ("choice" or "level") with an option and its
     * probability, as the reply format expects.
     */
    private static Map<String, Object> probabilities(String label, String first, double p, String second, double p2) {
        return Map.of(
                "probabilities",
                List.of(Map.of(label, first, "probability", p), Map.of(label, second, "probability", p2)));
    }

    /**
     * Walks nested maps key by key; a missing key yields null, and the next step then fails on it.
     */
    private static Object at(Object node, String... path) {
        for (var key : path) {
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static <V> SequencedMap<String, V> ordered(Object... keysAndValues) {
        var map = new LinkedHashMap<String, V>();
        for (var i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
