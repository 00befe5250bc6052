/*
 * Builds its APDU worker once per service instance, with one card store shared by the worker and
 * the crypto worker. Every command APDU goes to that worker, and its response is returned to the
 * reader as is.
 */
package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/** Serves the virtual card to NFC readers that select its AIDs (res/xml/apduservice.xml). */
class VirtualCardApduService : HostApduService() {
    private lateinit var worker: VirtualCipurseAPDUWorker

    override fun onCreate() {
        super.onCreate()
        val cards = VirtualCipurseCardWorkerImpl(this)
        worker = VirtualCipurseAPDUWorkerImpl(cards, VirtualCipurseCryptoWorkerImpl(cards))
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray = worker.processAPDU(commandApdu)

    /**
     * Nothing is reset when a reader leaves or another service is selected.
     */
    override fun onDeactivated(reason: Int) = Unit
}
