package com.ixvivo

import com.ixvivo.domain.model.Product

/**
 * Product handler that does nothing, for callers needing a callback.
 */
private object MainScreenProductAction : (Product) -> Unit {
    override fun invoke(product: Product) = Unit
}
