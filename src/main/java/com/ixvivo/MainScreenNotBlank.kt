/*
 * Predicate that accepts a URL only when it holds at least one non-whitespace character.
 */
package com.ixvivo

private object MainScreenNotBlank : (String) -> Boolean {
    override fun invoke(url: String): Boolean = url.isNotBlank()
}
