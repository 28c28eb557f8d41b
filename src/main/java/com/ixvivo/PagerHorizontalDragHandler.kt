/*
 * Turns a horizontal drag into a pager move by consuming each drag delta and summing it in
 * pagerDragAccum. On release, the sum is reset and, if its size reaches pagerSwipeThresholdPx,
 * passed to scrollPagerByDrag. A cancelled drag only resets the sum, so no partial gesture carries
 * into the next one.
 */
package com.ixvivo

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PagerHorizontalDragHandler (
    private val pagerSwipeThresholdPx: Float,
    private val coroutineScope: CoroutineScope,
    private val pagerDragAccum: MutableState<Float>,
    private val pagerState: PagerState,
    private val pageCount: Int
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectHorizontalDragGestures(
            onDragEnd = {
                val totalDrag = pagerDragAccum.value
                pagerDragAccum.value = 0f
                if (kotlin.math.abs(totalDrag) >= pagerSwipeThresholdPx) {
                    // onDragEnd is not a suspend lambda, so the pager call runs in a new
                    // coroutine.
                    coroutineScope.launch {
                        scrollPagerByDrag(
                            totalDrag = totalDrag,
                            pagerState = pagerState,
                            pageCount = pageCount
                        )
                    }
                }
            },
            onDragCancel = { pagerDragAccum.value = 0f },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                pagerDragAccum.value += dragAmount
            }
        )
    }
}
