package com.ixvivo

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts a per-product span lambda to the index-based form the lazy grid expects; the index must
 * be valid for items.
 */
internal class GridItemSpanAt(
    private val span: (LazyGridItemSpanScope.(com.ixvivo.domain.model.Product) -> GridItemSpan),
    private val items: List<com.ixvivo.domain.model.Product>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
        override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
            return span(scope, items[i])
        }
    }
