/*
 * Builds one launcher shortcut per virtual card: a square icon in a single colour, a label, and an
 * intent that opens the main activity.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity

class VirtualCardShortcutInfo(val vid: Long, val number: String?, val color: Int?, val name: String?, val defaultColor: Int?)

/** The launcher shortcut that pays with a virtual card. */
object VirtualCardShortcutHelper {

    fun addWithReplaceToShortcuts(info: VirtualCardShortcutInfo) {
        val context = App.instance
        // The id depends only on vid, so a second call for the same card replaces its dynamic
        // shortcut instead of adding one.
        val id = "virtual_card_${info.vid}"
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        // The colour falls back from the card's own colour to the default passed in, then to the
        // store's fixed default.
        icon.eraseColor(info.color ?: info.defaultColor ?: VirtualCipurseCardWorkerImpl.DEFAULT_COLOR)
        // The label falls back from the name to the card number, then to the vid as text.
        val shortcut = ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(info.name ?: info.number ?: info.vid.toString())
            .setIcon(IconCompat.createWithBitmap(icon))
            .setIntent(Intent(Intent.ACTION_VIEW, null, context, NewMainActivity::class.java))
            .build()
        // Dynamic shortcuts only; pinned shortcuts are not touched.
        ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))
    }
}
