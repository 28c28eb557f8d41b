/*
 * Closed set of shipping-flow states: TakeProduct and VendingProduct carry the product, and Failed
 * carries error text.
 */
package com.ixvivo.domain.model

/**
 * State of the product shipping flow.
 */
sealed class ShippingState {
    object Idle : ShippingState()
    data class TakeProduct(val product: Product) : ShippingState()
    data class VendingProduct(val product: Product) : ShippingState()
    data class Failed(val error: String) : ShippingState()
}
