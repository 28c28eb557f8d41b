package com.ixvivo

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerByDrag(
    totalDrag: Float,
    pagerState: PagerState,
    pageCount: Int,
) {
    // totalDrag > 0 = swipe right (page left, prev); totalDrag < 0 = swipe left (next)
    // Single-page scroll regardless of drag distance
    if (totalDrag > 0 && pagerState.currentPage > 0) {
        // Moves exactly one page with no animation; at the first or last page, nothing happens.
        pagerState.scrollToPage(pagerState.currentPage - 1)
    } else if (totalDrag < 0 && pagerState.currentPage < pageCount - 1) {
        pagerState.scrollToPage(pagerState.currentPage + 1)
    }
}
