package org.neo4j.genai.ai.text.decide;

import java.util.SequencedMap;

/**
 * A question about a text. Options map a name to its description, which may be null.
 */
public sealed interface Question {
    String name();

    String instructions();

    /**
     * A yes/no question; whenTrue and whenFalse say what yes and no mean, and may be null.
     */
    record Predicate(String name, String instructions, String whenTrue, String whenFalse) implements Question {}

    record Choice(String name, String instructions, SequencedMap<String, String> choices) implements Question {}

    /**
     * Levels go from the lowest to the highest.
     */
    record Score(String name, String instructions, SequencedMap<String, String> levels) implements Question {}
}
