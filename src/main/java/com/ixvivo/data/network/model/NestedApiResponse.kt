/*
 * Outermost layer of the nested response shape, which wraps a DataWrapper under data.
 */
package com.ixvivo.data.network.model

data class NestedApiResponse(
    val data: DataWrapper
)
