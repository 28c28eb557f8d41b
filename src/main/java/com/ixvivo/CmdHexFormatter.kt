/*
 * Formats one byte as two uppercase hex digits plus a space, e.g. -1 gives "FF ".
 */
package com.ixvivo

internal val CmdHexFormatter: (Byte) -> CharSequence = { b ->
    val v = b.toInt() and 0xFF
    buildString {
        append(v.toString(16).uppercase().padStart(2, '0'))
        append(' ')
    }
}
