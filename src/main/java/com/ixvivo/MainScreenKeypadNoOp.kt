package com.ixvivo

/**
 * Keypad action that does nothing, for buttons without behaviour.
 */
private object MainScreenKeypadNoOp : () -> Unit {
    override fun invoke() = Unit
}
