/*
 * Monitor callbacks that report embedding function and batch procedure calls, each given a
 * provider string.
 */
package org.neo4j.genai.ai.text.embed;

import org.neo4j.genai.util.GenAIMonitor;

public interface VectorEmbeddingCallCountersMonitor extends GenAIMonitor {
    void embedFunctionCalled(String provider);
    void embedBatchProcedureCalled(String provider);
}
