/*
 * Callback that passes the fixed decode size 128 to the given setter.
 */
package com.ixvivo

internal class DecodeSize128Action(
    private val onSetDecodeSize: (Int) -> Unit
) : () -> Unit {
    override fun invoke() = onSetDecodeSize(128)
}
