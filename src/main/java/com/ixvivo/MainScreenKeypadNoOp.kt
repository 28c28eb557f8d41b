/*
 * Callback that takes no arguments and has no effect when invoked.
 */
package com.ixvivo

internal object MainScreenKeypadNoOp : () -> Unit {
    override fun invoke() = Unit
}
