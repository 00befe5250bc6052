/*
 * The two cryptograms of the card's authentication. Each is computed for the card with the given
 * vid, over the vuid and one side's challenge.
 */
package ru.cyvezo.transport.virtualcard

interface VirtualCipurseCryptoWorker {
    /** The card's cryptogram over the reader's challenge TR. */
    fun calcCP(vid: Long, vuid: ByteArray, tr: ByteArray): ByteArray

    /** The cryptogram that the reader must send back over the card's challenge PR. */
    fun calcCT(vid: Long, vuid: ByteArray, pr: ByteArray): ByteArray
}
