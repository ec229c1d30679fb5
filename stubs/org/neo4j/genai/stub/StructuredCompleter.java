/*
 * Stand-in for a language model with structured outputs, which can't be had here. It fills the
 * schema that StructuredDecide sends: each option weighs one plus how often the words of its name
 * and description occur in the input, and a yes/no question weighs its yes wording against its no
 * wording the same way. Words of three letters or fewer are not counted.
 */
package org.neo4j.genai.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.neo4j.genai.ai.text.decide.provider.structured.StructuredDecide;
import org.neo4j.genai.util.JsonUtils;
import org.neo4j.genai.util.Parameters;
import org.neo4j.kernel.impl.util.ValueUtils;
import org.neo4j.values.virtual.MapValue;

public final class StructuredCompleter implements StructuredDecide.Completer {

    @Override
    public MapValue complete(String prompt, MapValue schema) {
        var lines = prompt.lines().toList();
        var input = words(input(lines.get(lines.indexOf("Input:") + 1)));
        var properties = (Map<?, ?>) ((Map<?, ?>) Parameters.toJavaMap(schema)).get("properties");
        var reply = new LinkedHashMap<String, Object>();
        properties.forEach((key, property) -> {
            var block = block(lines, (String) key);
            var fields = (Map<?, ?>) ((Map<?, ?>) property).get("properties");
            if (fields.containsKey("probability")) {
                var instructions = block.getFirst().substring(block.getFirst().indexOf(": ") + 2);
                var yes = weight(input, meaning(block, "  Yes means: ", instructions));
                var no = weight(input, meaning(block, "  No means: ", ""));
                reply.put((String) key, Map.of("probability", yes / (yes + no)));
                return;
            }
            var items = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) fields.get("probabilities")).get("items")).get("properties");
            var label = items.containsKey("choice") ? "choice" : "level";
            var options = (List<?>) ((Map<?, ?>) items.get(label)).get("enum");
            var weights = options.stream()
                    .map(option -> weight(input, option + meaning(block, "  - " + option, "")))
                    .toList();
            var sum = weights.stream().mapToDouble(Double::doubleValue).sum();
            var probabilities = new ArrayList<Map<String, Object>>();
            for (var i = 0; i < options.size(); i++) {
                probabilities.add(Map.of(label, options.get(i), "probability", weights.get(i) / sum));
            }
            reply.put((String) key, Map.of("probabilities", probabilities));
        });
        return ValueUtils.asMapValue(reply);
    }

    private static String input(String quoted) {
        try {
            return JsonUtils.getObjectMapper().readValue(quoted, String.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("The prompt does not quote its input", e);
        }
    }

    /**
     * The lines of the question's block, from "q0 (…" to the line before the next block.
     */
    private static List<String> block(List<String> lines, String key) {
        var block = new ArrayList<String>();
        for (var line : lines.subList(lines.indexOf("Questions:"), lines.size())) {
            if (line.startsWith(key + " (")) {
                block.add(line);
            } else if (!block.isEmpty()) {
                if (line.isEmpty()) {
                    break;
                }
                block.add(line);
            }
        }
        return block;
    }

    private static String meaning(List<String> block, String prefix, String otherwise) {
        return block.stream()
                .filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length()))
                .findFirst()
                .orElse(otherwise);
    }

    /**
     * One, plus how often the words of the text occur in the input.
     */
    static double weight(List<String> input, String text) {
        var words = words(text);
        return 1 + input.stream().filter(words::contains).count();
    }

    static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
                .filter(word -> word.length() > 3)
                .toList();
    }
}
