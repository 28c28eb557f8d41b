package com.ixvivo

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and its clock) in step with real time until [check] holds; [eachStep] may move other clocks. */
fun pumpUntil(what: String, timeoutMs: Long = 15_000, eachStep: () -> Unit = {}, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        // Fails with IllegalStateException naming [what] once timeoutMs have passed without
        // [check] holding.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        eachStep()
        // Each step moves the paused main looper 20 ms and then sleeps 20 ms, so posted delays and
        // background threads move forward together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false): Int {
    // Waits for pending recomposition first, so the count reflects the screen as it has settled.
    waitForIdle()
    return onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring)).fetchSemanticsNodes().size
}

/**
 * The kiosk's portrait screen. Tests that type into a text field in a dialog keep Robolectric's
 * default 320 dp width: wider windows make such a dialog lay out forever (robolectric issue 8460).
 */
const val KIOSK_SCREEN = "w800dp-h1280dp-port-mdpi"
