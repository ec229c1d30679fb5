package org.neo4j.genai.ai.text.decide;

import java.util.SequencedMap;

/**
 * The answer to a Question of the same name.
 */
public sealed interface Answer {

    /**
     * The probability that the answer is yes.
     */
    record PredicateAnswer(String name, double probability) implements Answer {}

    record ChoiceAnswer(String name, String choice, double confidence, SequencedMap<String, Double> probabilities)
            implements Answer {}

    record ScoreAnswer(String name, double score, double confidence, SequencedMap<String, Double> probabilities)
            implements Answer {}
}
