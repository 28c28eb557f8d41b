/*
 * Turns a per-product key function into a lookup by grid index.
 */
package com.ixvivo

import com.ixvivo.domain.model.Product

internal class GridItemKeyAt(
    private val key: (Product) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
