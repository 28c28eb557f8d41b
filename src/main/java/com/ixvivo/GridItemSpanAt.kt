/*
 * Adapts a per-product span function into the (scope, index) form that grid items take, finding
 * each product by its index in items.
 */
package com.ixvivo

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixvivo.domain.model.Product

internal class GridItemSpanAt(
    private val span: (LazyGridItemSpanScope.(Product) -> GridItemSpan),
    private val items: List<Product>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
        /**
         * The scope becomes the receiver of span, so span can read values such as maxLineSpan.
         */
        override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
            return span(scope, items[i])
        }
    }
