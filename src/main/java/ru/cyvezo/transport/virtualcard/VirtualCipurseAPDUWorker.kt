/*
 * One command in, one response out; the NFC service returns the response as is.
 */
package ru.cyvezo.transport.virtualcard

/** Answers the command APDUs that a reader sends to the virtual card. */
interface VirtualCipurseAPDUWorker {
    fun processAPDU(apdu: ByteArray): ByteArray
}
