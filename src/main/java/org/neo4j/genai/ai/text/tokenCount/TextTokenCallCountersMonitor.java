/*
 * Monitor callbacks for token counting, which takes a model string, and token-limit chunking,
 * which takes no argument.
 */
package org.neo4j.genai.ai.text.tokenCount;

import org.neo4j.genai.util.GenAIMonitor;

public interface TextTokenCallCountersMonitor extends GenAIMonitor {
    void textTokenCountFunctionCalled(String model);
    void textChunkByTokenLimitFunctionCalled();
}
