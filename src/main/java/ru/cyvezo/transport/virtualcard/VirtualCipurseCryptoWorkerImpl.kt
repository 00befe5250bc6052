/*
 * Both cryptograms go through one MAC routine that differs only in a leading step byte, so CP and
 * CT never share an input.
 */
package ru.cyvezo.transport.virtualcard

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HMAC-SHA256 cryptograms keyed with the card's own token. */
class VirtualCipurseCryptoWorkerImpl(private val cards: VirtualCipurseCardWorkerImpl) : VirtualCipurseCryptoWorker {

    override fun calcCP(vid: Long, vuid: ByteArray, tr: ByteArray) = mac(vid, STEP_CP, vuid, tr)

    override fun calcCT(vid: Long, vuid: ByteArray, pr: ByteArray) = mac(vid, STEP_CT, vuid, pr)

    private fun mac(vid: Long, step: Byte, vuid: ByteArray, challenge: ByteArray): ByteArray {
        // A new Mac for each call, so calls share no state.
        val mac = Mac.getInstance(ALGORITHM)
        // The card must be stored, or !! throws. The key is the token's UTF-8 bytes, and an empty
        // token makes SecretKeySpec throw.
        mac.init(SecretKeySpec(cards.getCard(vid)!!.token.toByteArray(), ALGORITHM))
        // The input order is step byte, vuid, then challenge.
        mac.update(step)
        mac.update(vuid)
        return mac.doFinal(challenge)
    }

    private companion object {
        const val ALGORITHM = "HmacSHA256"
        const val STEP_CP: Byte = 1
        const val STEP_CT: Byte = 2
    }
}
