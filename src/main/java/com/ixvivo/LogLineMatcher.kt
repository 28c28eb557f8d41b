/*
 * Tests one log line against a fixed query through matchesLogQuery.
 */
package com.ixvivo

internal class LogLineMatcher(private val query: String) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = matchesLogQuery(it, query)
}
