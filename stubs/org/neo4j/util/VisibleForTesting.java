/*
 * Stand-in for the host database's annotation of the same name; the host is not used here.
 */
package org.neo4j.util;

/**
 * Marks a member that is wider than its callers need, so that tests can reach it.
 */
public @interface VisibleForTesting {}
