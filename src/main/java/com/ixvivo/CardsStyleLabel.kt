/*
 * Composable row label that reads "Cards: Flat" when flat cards are enabled and "Cards: Round"
 * otherwise.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class CardsStyleLabel(
    private val flatCardsEnabled: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (flatCardsEnabled) "Cards: Flat" else "Cards: Round")
    }
}
