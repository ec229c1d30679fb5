/*
 * Does the host database's part: takes a text from the arguments, configures the Typesafe
 * provider against the stand-in service and asks it three questions, then asks the same questions
 * through StructuredDecide with the stand-in completer, and prints the answers.
 */
package org.neo4j.genai.example;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.genai.GenAIConfig;
import org.neo4j.genai.ai.text.decide.Question;
import org.neo4j.genai.ai.text.decide.provider.structured.StructuredDecide;
import org.neo4j.genai.ai.text.decide.provider.typesafe.Typesafe;
import org.neo4j.genai.stub.StructuredCompleter;
import org.neo4j.genai.stub.TypesafeService;
import org.neo4j.genai.util.HttpService;
import org.neo4j.kernel.impl.util.ValueUtils;

public final class DecideExample {

    /**
     * The text is every argument joined by single spaces; with no arguments it is the empty
     * string.
     */
    public static void main(String[] args) throws IOException {
        var input = String.join(" ", args);
        // LinkedHashMap keeps the options in insertion order and, unlike Map.of, accepts the null
        // descriptions. For the urgency score that order is read as lowest to highest, so low,
        // medium and high must be put in that sequence.
        var topics = new LinkedHashMap<String, String>();
        topics.put("billing", "an invoice, a payment or a refund");
        topics.put("delivery", null);
        topics.put("product", "the quality of what was bought");
        var urgency = new LinkedHashMap<String, String>();
        urgency.put("low", "can wait");
        urgency.put("medium", null);
        urgency.put("high", "needs an answer today, urgent");
        List<Question> questions = List.of(
                new Question.Predicate("complaint", "Is the text a complaint?", "unhappy, broken, late or wrong", null),
                new Question.Choice("topic", "What is the text about?", topics),
                new Question.Score("urgency", "How urgent is the text?", urgency));

        // The local server stays up only for the Typesafe calls. Try-with-resources stops it
        // before the structured part, which sends no HTTP at all.
        try (var service = new TypesafeService()) {
            // The configuration map needs both token and model. Without token, configure throws
            // IllegalArgumentException before any request is sent.
            var typesafe = new Typesafe(service.baseUrl())
                    .configure(
                            new HttpService(),
                            ValueUtils.asMapValue(Map.of("token", "example-token", "model", "example-model")),
                            new GenAIConfig());
            System.out.println("Typesafe:");
            // Answers come back one per question, in the order of the questions list.
            typesafe.decide(input, questions).forEach(System.out::println);
        }
        System.out.println("Structured:");
        StructuredDecide.decide(new StructuredCompleter(), "stand-in", input, questions)
                .forEach(System.out::println);
    }
}
