/*
 * Builds one cell of a lazy product grid. Content reads the product at the given index and draws a
 * ProductCard at a fixed width and height. It passes the display flags through unchanged, and a
 * tap reaches onProductClick only when enabled is true.
 */
package com.ixvivo

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.ixvivo.domain.model.Product

internal class GridItemContent(
    private val items: List<Product>,
    private val itemWidth: Dp,
    private val itemHeight: Dp,
    private val enabled: Boolean,
    private val globalDisableReason: String?,
    private val hideImages: Boolean,
    private val imageDecodeSize: Int,
    private val hideText: Boolean,
    private val hideOutOfStockOverlay: Boolean,
    private val flatCards: Boolean,
    private val onProductClick: (Product) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val product = items[index]

        // Keying the card by product id ties its composition state to that product rather than to
        // this slot.
        androidx.compose.runtime.key(product.id) {
            val modifier = Modifier.width(itemWidth).height(itemHeight)

            // Enabled is checked again in the click lambda, so a tap does nothing while disabled
            // even if ProductCard still delivers clicks.
            ProductCard(
                product = product,
                modifier = modifier,
                enabled = enabled,
                globalDisableReason = globalDisableReason,
                hideImages = hideImages,
                imageDecodeSize = imageDecodeSize,
                hideText = hideText,
                hideOutOfStockOverlay = hideOutOfStockOverlay,
                flatCards = flatCards,
                onClick = { if (enabled) onProductClick(product) }
            )
        }
    }
}
