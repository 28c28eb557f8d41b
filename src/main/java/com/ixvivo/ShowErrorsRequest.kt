/*
 * Carries one popup request's machine status and optional error text through ShowErrorsBus.
 */
package com.ixvivo

data class ShowErrorsRequest(
    val machineStatus: String,
    val errorDescription: String?,
)
