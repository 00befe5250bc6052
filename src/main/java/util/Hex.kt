/*
 * Turns hex into bytes two digits at a time, and bytes back into upper-case pairs. An odd trailing
 * digit is dropped.
 */
package util

object HexDecoder {
    fun decode(hex: String) = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

object HexEncoder {
    fun encode(data: ByteArray) = data.joinToString("") { "%02X".format(it) }
}
