/*
 * Monitor callbacks that report calls to the deprecated encode function and batch procedure, each
 * given a provider string.
 */
package org.neo4j.genai.vector;

import org.neo4j.genai.util.GenAIMonitor;

public interface DeprecatedVectorEncodingCallCountersMonitor extends GenAIMonitor {
    void deprecatedEncodeFunctionCalled(String provider);
    void deprecatedEncodeBatchProcedureCalled(String provider);
}
