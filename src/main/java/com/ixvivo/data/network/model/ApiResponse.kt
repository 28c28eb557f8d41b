package com.ixvivo.data.network.model

// Wrapper ApiResponse containing the product list
data class ApiResponse(
    val data: List<ProductResponse>
)
