/*
 * Base class for the UI tests: before each test it launches an AppFixture and waits until the
 * product pages are shown, and after each test it closes the fixture; tap and shown are the
 * helpers the subclasses share.
 */
package com.ixvivo.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixvivo.AppFixture
import com.ixvivo.onAllNodesWithTextCount
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The app launched with its stand-ins and its product pages on screen, for the UI tests. */
abstract class KioskUiTest {
    /**
     * An empty compose rule, because the activity is started by the fixture and not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var fixture: AppFixture

    @Before
    fun launchApp() {
        fixture = AppFixture().launch()
        // Blocks until the product pages are on screen, so every test starts with products shown.
        fixture.awaitPages(compose)
    }

    @After
    fun closeApp() = fixture.close()

    /**
     * Open, so subclasses can scroll a node into view before clicking it.
     */
    protected open fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Substring match: true if at least one node's text contains the given text.
     */
    protected fun shown(text: String) = compose.onAllNodesWithTextCount(text, substring = true) > 0
}
