/*
 * Formats one byte as two uppercase hex digits, e.g. 10 gives "0A" and -1 gives "FF".
 */
package com.elrivo.app

class ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = String.format("%02X", b)
}
