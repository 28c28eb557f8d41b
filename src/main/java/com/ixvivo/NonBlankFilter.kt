/*
 * Predicate that keeps only strings containing some non-whitespace character.
 */
package com.ixvivo

internal val NonBlankFilter: (String) -> Boolean = { it.isNotBlank() }
