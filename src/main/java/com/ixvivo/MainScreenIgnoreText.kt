/*
 * Text callback that discards whatever string it receives and does nothing.
 */
package com.ixvivo

internal object MainScreenIgnoreText : (String) -> Unit {
    override fun invoke(_text: String) = Unit
}
