/*
 * Helpers for the card side: fixed AIDs as hex, a length as two hex digits (16 gives 10, but 300
 * gives 12C), a BER-TLV lookup, and an emulator check on build properties.
 */
package util

import android.os.Build

object CipurseUtils {
    const val logger = "CIPURSE"

    /** The AIDs of res/xml/apduservice.xml. */
    fun serviceAidHex() = "F043495055525345"

    fun pacsAidHex() = "F050414353"

    /** A length as one hex byte. */
    fun length(size: Int) = "%02X".format(size)

    /** The value of the given tag in BER-TLV data, searched inside constructed tags too. */
    fun getTlvValue(tag: ByteArray, data: ByteArray): ByteArray {
        var i = 0
        while (i < data.size) {
            var end = i + 1
            // A first byte with its low five bits all set starts a multi-byte tag. The loop reads
            // on while bit 8 is set and leaves end just past the last tag byte.
            if (data[i].toInt() and 0x1F == 0x1F) while (data[end++].toInt() and 0x80 != 0) Unit
            val found = data.copyOfRange(i, end).contentEquals(tag)
            // Up to 0x80 the length byte is the length itself. Above that, 0x8n means n more
            // bytes, big-endian. Example: 82 01 2C gives 0x012C = 300.
            var length = data[end++].toInt() and 0xFF
            if (length > 0x80) {
                val count = length - 0x80
                length = 0
                repeat(count) { length = length shl 8 or (data[end++].toInt() and 0xFF) }
            }
            val value = data.copyOfRange(end, end + length)
            if (found) return value
            // Bit 6 marks a constructed tag, whose value is searched too. runCatching swallows a
            // miss there, so the scan goes on to the next tag.
            if (data[i].toInt() and 0x20 != 0) runCatching { return getTlvValue(tag, value) }
            i = end + length
        }
        // Reached only when no tag at this level, or in any constructed value, matched.
        throw NoSuchElementException("tag ${HexEncoder.encode(tag)} not found")
    }

    /**
     * True when the fingerprint, model or hardware matches any listed emulator pattern.
     */
    fun isEmulatorDetected() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
        Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
}
