/*
 * Callback that passes the fixed decode size 256 to the given setter.
 */
package com.ixvivo

internal class DecodeSize256Action(
    private val onSetDecodeSize: (Int) -> Unit
) : () -> Unit {
    override fun invoke() = onSetDecodeSize(256)
}
