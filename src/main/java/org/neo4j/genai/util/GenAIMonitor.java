package org.neo4j.genai.util;

/**
 * The common type of the plug-in's call-counter monitors.
 */
public interface GenAIMonitor {}
