/*
 * Product callback that ignores the product passed to it and does nothing.
 */
package com.ixvivo

import com.ixvivo.domain.model.Product

internal object MainScreenProductAction : (Product) -> Unit {
    override fun invoke(product: Product) = Unit
}
