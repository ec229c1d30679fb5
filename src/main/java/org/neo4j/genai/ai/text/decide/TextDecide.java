package org.neo4j.genai.ai.text.decide;

import java.util.List;

import org.neo4j.genai.GenAIConfig;
import org.neo4j.genai.util.HttpService;
import org.neo4j.values.virtual.MapValue;

/**
 * Answers questions about a text through a provider.
 */
public interface TextDecide {

    interface Provider {
        String name();

        /**
         * The class whose fields the user's configuration map fills.
         */
        Class<?> paramType();

        Implementation configure(HttpService httpService, MapValue conf, GenAIConfig genAIConfig);

        interface Implementation {
            /**
             * Returns one answer per question, in the order of the questions.
             */
            List<Answer> decide(String input, List<Question> questions);
        }
    }
}
