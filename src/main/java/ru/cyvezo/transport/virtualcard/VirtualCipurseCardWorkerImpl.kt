/*
 * Keeps every card and its details in one private preferences file, under a fixed prefix plus the
 * card's vid. A card is stored as Base64 text of its Java serialization. getSelectedCard records
 * which vid it handed out, so checkSelectedCardValueValid can tell whether another card has been
 * selected since. Details that were never written read as null or defaults instead of failing.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Keeps the cards in SharedPreferences, where the parts of the app that fetch them put them. */
class VirtualCipurseCardWorkerImpl(context: Context) : VirtualCipurseCardWorker {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Null until the first getSelectedCard, so the check is false before that.
     */
    private var handedOutVid: Long? = null

    fun getCard(vid: Long): VirtualCard? = prefs.getString(KEY_CARD + vid, null)?.let {
        // NO_WRAP is used both ways. Text that is not a serialized VirtualCard makes the read or
        // the cast throw.
        ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP))).readObject() as VirtualCard
    }

    override fun getSelectedCard(): VirtualCard? {
        // -1 when nothing is selected; that -1 is still recorded as handed out.
        val vid = prefs.getLong(KEY_SELECTED, -1)
        handedOutVid = vid
        return getCard(vid)
    }

    /**
     * Example: vid 5 is handed out, then selected_vid becomes 7; 5 != 7 gives false.
     */
    override fun checkSelectedCardValueValid() = handedOutVid == prefs.getLong(KEY_SELECTED, -1)

    override fun updateCard(card: VirtualCard) {
        // use closes the object stream, which flushes it into the byte stream before toByteArray
        // reads it.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(card) } }
        prefs.edit().putString(KEY_CARD + card.vid, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply()
    }

    override fun putToUpdatedCardList(vid: Long) {
        // Writes a new set instead of changing the one getStringSet returned, which must not be
        // modified. A vid already present leaves the set as it was.
        prefs.edit().putStringSet(KEY_UPDATED, updatedCards() + vid.toString()).apply()
    }

    /**
     * The !! holds because a non-null default is passed.
     */
    fun updatedCards(): Set<String> = prefs.getStringSet(KEY_UPDATED, emptySet())!!

    override fun getCardVisualInfo(vid: Long) = VirtualCardVisualInfo(
        if (prefs.contains(KEY_VISUAL_COLOR + vid)) prefs.getInt(KEY_VISUAL_COLOR + vid, 0) else null,
        prefs.getString(KEY_VISUAL_NAME + vid, null)
    )

    override fun getCardNumber(vid: Long) = prefs.getString(KEY_NUMBER + vid, null)

    /**
     * Never null here: a card with no stored colour gets DEFAULT_COLOR.
     */
    override fun getCardColor(vid: Long) = VirtualCardColor(prefs.getInt(KEY_COLOR + vid, DEFAULT_COLOR))

    /**
     * 0 when never stored.
     */
    override fun getCardLastStatusTime(vid: Long) = prefs.getLong(KEY_STATUS_TIME + vid, 0)

    override fun getCardLastStatus(vid: Long) = prefs.getInt(KEY_STATUS + vid, 0)

    override fun cardFullDataPresent(card: VirtualCard) =
        card.file5F01 != null && card.file5F02 != null && card.file5F03 != null && card.token.isNotEmpty()

    override fun cardExpDateValid(expDate: Long) =
        if (expDate < System.currentTimeMillis()) VirtualCardExpDateStatus.EXPIRED else VirtualCardExpDateStatus.VALID

    companion object {
        const val PREFS = "virtual_cards"
        const val KEY_SELECTED = "selected_vid"
        const val KEY_CARD = "card_"
        const val KEY_UPDATED = "updated_cards"
        const val KEY_VISUAL_COLOR = "visual_color_"
        const val KEY_VISUAL_NAME = "visual_name_"
        const val KEY_NUMBER = "number_"
        const val KEY_COLOR = "color_"
        const val KEY_STATUS = "status_"
        const val KEY_STATUS_TIME = "status_time_"
        /**
         * toInt keeps the ARGB bits as a negative Int.
         */
        const val DEFAULT_COLOR = 0xFF1565C0.toInt()
    }
}
