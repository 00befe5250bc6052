/*
 * Reads and writes the saved region, the saved city and the city-selection flag. Preferences are
 * fetched from App.instance on every access, so App.onCreate must have run first. A missing region
 * or city reads as -1, and city selection defaults to on.
 */
package app.utils

import android.content.Context
import ru.cyvezo.transport.App

/** The user's settings, kept in SharedPreferences. */
object AppSettings {
    const val KEY_CITY_SELECTION = "city_selection_enabled"
    private const val KEY_REGION = "saved_region_id"
    private const val KEY_CITY = "saved_city_id"

    private val prefs get() = App.instance.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun isCitySelectionEnabled() = prefs.getBoolean(KEY_CITY_SELECTION, true)

    var savedRegionId: Int
        get() = prefs.getInt(KEY_REGION, -1)
        set(value) = prefs.edit().putInt(KEY_REGION, value).apply()

    fun savedCityId() = prefs.getInt(KEY_CITY, -1)

    fun saveCityId(id: Int) = prefs.edit().putInt(KEY_CITY, id).apply()
}
