/*
 * Renders a byte as two uppercase hex digits, with -1 as FF.
 */
package com.ixvivo.data.payment

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02X".format(value)
}
