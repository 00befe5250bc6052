/*
 * Settings screen with an isOpened flag its host sets and clears; onOpened logs an analytics
 * event.
 */
package app.location

import androidx.fragment.app.Fragment
import common.Analytics
import common.logEvent
import ru.cyvezo.transport.R

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    var isOpened = false

    fun onOpened() {
        logEvent(Analytics, "OPEN SETTINGS", "")
    }
}
