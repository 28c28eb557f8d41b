/*
 * Preloads product images, using the app context, the current product list and the decode size.
 */
package com.ixvivo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixvivo.presentation.state.MainUiState

internal class MainScreenPreloadEffect(
    private val appContext: Context,
    private val uiState: State<MainUiState>,
    private val imageDecodeSize: MutableState<Int>
) {
    /**
     * Both states are read on each call rather than at construction, so the latest products and
     * size apply.
     */
    suspend fun preloadImages() {
        preloadProductImagesOptimized(
            appContext,
            uiState.value.products,
            imageDecodeSize.value
        )
    }
}
