/*
 * Copies each new search text into the shared searchQuery state holder.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class LogViewerSearchChange(private val searchQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        searchQuery.value = text
    }
}
