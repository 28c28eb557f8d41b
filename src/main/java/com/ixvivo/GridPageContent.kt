/*
 * Supplies the content of a lazy grid with one cell per product. Each cell's display flags and
 * click handler are passed through to ProductGridItem unchanged, and the width and height floats
 * are converted to dp.
 */
package com.ixvivo

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.unit.dp
import com.ixvivo.domain.model.Product

internal class GridPageContent(
    private val limitItems: Boolean,
    private val products: List<Product>,
    private val itemWidth: Float,
    private val itemHeight: Float,
    private val enabled: Boolean,
    private val globalDisableReason: String?,
    private val hideImages: Boolean,
    private val imageDecodeSize: Int,
    private val hideText: Boolean,
    private val hideOutOfStockOverlay: Boolean,
    private val flatCards: Boolean,
    private val onProductClick: (Product) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // With limitItems set, only the first ten products are shown, so 25 products give 10
        // cells; a list of 4 still gives 4.
        val display = if (limitItems) products.take(10) else products
        // Keys come from product ids, so ids must be unique within display, because a lazy grid
        // throws on duplicate keys.
        gridScope.items(
            count = display.size,
            key = { index -> display[index].id }
        ) { index -> ProductGridItem(
            product = display[index],
            itemWidth = itemWidth.dp,
            itemHeight = itemHeight.dp,
            enabled = enabled,
            globalDisableReason = globalDisableReason,
            hideImages = hideImages,
            imageDecodeSize = imageDecodeSize,
            hideText = hideText,
            hideOutOfStockOverlay = hideOutOfStockOverlay,
            flatCards = flatCards,
            onClick = { onProductClick(display[index]) }
         ) }
    }
}
