/*
 * Callback that passes the fixed decode size 64 to the given setter.
 */
package com.ixvivo

internal class DecodeSize64Action(
    private val onSetDecodeSize: (Int) -> Unit
) : () -> Unit {
    override fun invoke() = onSetDecodeSize(64)
}
