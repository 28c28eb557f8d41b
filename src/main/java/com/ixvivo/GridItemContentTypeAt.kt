/*
 * Turns a per-product content-type function into an index-based lookup over items.
 */
package com.ixvivo

import com.ixvivo.domain.model.Product

internal class GridItemContentTypeAt(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
