/*
 * Jumps the pager straight to a fixed page index, without animation.
 */
package com.ixvivo

import androidx.compose.foundation.pager.PagerState

class PagerScrollToPageAction (
    private val pagerState: PagerState,
    private val index: Int
) {
    suspend operator fun invoke() {
        // Instant jump
        pagerState.scrollToPage(index)
    }
}
