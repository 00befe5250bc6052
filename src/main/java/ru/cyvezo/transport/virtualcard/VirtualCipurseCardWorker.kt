/*
 * The card store shared by the APDU and crypto workers: the selected card, card updates, a set of
 * updated card ids, per-card display details, status, and expiry checks.
 */
package ru.cyvezo.transport.virtualcard

/** The virtual cards that the app keeps. */
interface VirtualCipurseCardWorker {
    fun getSelectedCard(): VirtualCard?

    /** True while the card last handed out by getSelectedCard is still the selected one. */
    fun checkSelectedCardValueValid(): Boolean

    fun updateCard(card: VirtualCard)

    fun putToUpdatedCardList(vid: Long)

    fun getCardVisualInfo(vid: Long): VirtualCardVisualInfo

    fun getCardNumber(vid: Long): String?

    fun getCardColor(vid: Long): VirtualCardColor?

    fun getCardLastStatusTime(vid: Long): Long

    fun getCardLastStatus(vid: Long): Int

    fun cardFullDataPresent(card: VirtualCard): Boolean

    fun cardExpDateValid(expDate: Long): VirtualCardExpDateStatus
}
