package org.neo4j.genai;

/**
 * The plug-in's configuration, handed to every provider's configure. No provider reads it yet.
 */
public class GenAIConfig {}
