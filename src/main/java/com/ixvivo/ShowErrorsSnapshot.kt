/*
 * Immutable copy of the status and optional error description stored in ShowErrorsBus.
 */
package com.ixvivo

data class ShowErrorsSnapshot(
    val machineStatus: String,
    val errorDescription: String?,
)
