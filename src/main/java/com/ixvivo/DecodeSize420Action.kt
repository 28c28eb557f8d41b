/*
 * Callback that passes the fixed decode size 420 to the given setter.
 */
package com.ixvivo

internal class DecodeSize420Action(
    private val onSetDecodeSize: (Int) -> Unit
) : () -> Unit {
    override fun invoke() = onSetDecodeSize(420)
}
