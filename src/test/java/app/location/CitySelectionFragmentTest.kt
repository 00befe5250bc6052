/*
 * Robolectric tests that drive the real activity, profile and location screens against the backend
 * that App.onCreate installs. They cover first open, picking a city or a region, a refused region,
 * saving, single-city and empty regions, the settings screen, and the change flag of the item
 * handler. Settings are seeded straight into AppSettings before a launch. The main looper is idled
 * after each action so coroutines and fragment transactions finish. Sheets are found by fragment
 * tag, and their rows are tapped by index, which matches the order of the backend's list.
 */
package app.location

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.profile.ProfileFragment
import app.utils.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel

@RunWith(RobolectricTestRunner::class)
class CitySelectionFragmentTest {

    /**
     * Writes region and city through AppSettings, and the flag with commit into the same
     * preferences file, so the next launch reads all three. The defaults save no city, with
     * selection on.
     */
    private fun save(regionId: Int, cityId: Int = -1, citySelection: Boolean = true) {
        AppSettings.savedRegionId = regionId
        AppSettings.saveCityId(cityId)
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean(AppSettings.KEY_CITY_SELECTION, citySelection).commit()
    }

    /**
     * Runs everything queued on the main looper, including viewModelScope work and fragment
     * transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup takes the activity to resumed; the idle lets the profile and location screens attach
     * and the first load finish.
     */
    private fun launch(): NewMainActivity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get().also { idle() }

    private val NewMainActivity.profile get() = supportFragmentManager.findFragmentById(R.id.main_container) as ProfileFragment

    /**
     * Only valid while the location screen is the fragment in profile_content.
     */
    private val NewMainActivity.location get() = profile.childFragmentManager.findFragmentById(R.id.profile_content) as CitySelectionFragment

    private fun NewMainActivity.text(id: Int) = location.requireView().findViewById<android.widget.TextView>(id).text.toString()

    /** Opens a sheet by the view that opens it and taps its row [row]. */
    private fun pick(activity: NewMainActivity, opener: View, tag: String, row: Int) {
        // The first idle lets the sheet attach so its rows exist. The tap runs the sheet's
        // listener and dismisses it, and the second idle lets what follows settle.
        opener.performClick()
        idle()
        // The star projection is enough, since only the row list that both sheet types share is
        // used.
        val sheet = activity.location.childFragmentManager.findFragmentByTag(tag) as ItemBottomSheetDialogFragment<*>
        sheet.requireView().findViewById<LinearLayout>(R.id.sheet_items).getChildAt(row).performClick()
        idle()
    }

    @Test
    fun openShowsPromptSavedCityOrHiddenCityControls() {
        // With nothing saved, the first region (id 1) and no city are chosen, so the prompt shows.
        val fresh = launch().location
        val model = fresh.locationViewModel
        assertEquals(5, model.regions.value!!.size)
        assertEquals(1, model.selectedRegionId.value)
        assertEquals(listOf("Podolsk", "Khimki", "Kolomna"), model.cities.value!!.map { it.name })
        assertEquals(-1, model.selectedCityId.value)
        assertFalse(model.regionCheckingLoadingBarVisibility.value!!)
        assertEquals("Choose the city", fresh.currentNameCity.text.toString())
        // Several regions and cities, so both pickers show.
        assertEquals(View.VISIBLE, fresh.regionSelector.visibility)
        assertEquals(View.VISIBLE, fresh.citySelector.visibility)
        assertEquals(View.GONE, fresh.cityLoadingView.visibility)

        // Saved region 2 and city 22: the city is at index 1 of that region's list, and its
        // details fill the screen.
        save(2, 22)
        val saved = launch()
        assertEquals("Vyborg", saved.text(R.id.current_name_city))
        assertEquals("Station Sq 1", saved.text(R.id.location_address_field))
        assertEquals("Buses and ferries", saved.text(R.id.location_description))
        assertEquals(1, saved.location.locationViewModel.selectedCityIndex.value)

        // With city selection off, the city picker and the city name are hidden even with a saved
        // city.
        save(2, 22, citySelection = false)
        val disabled = launch().location
        assertEquals(View.GONE, disabled.citySelector.visibility)
        assertEquals(View.GONE, disabled.currentNameCity.visibility)
    }

    @Test
    fun pickingACityShowsItAndFetchesItsRankings() {
        val activity = launch()
        val fragment = activity.location
        // Row 1 is the second city of region 1, id 12.
        pick(activity, fragment.citySelector, "CityBottomSheetDialogFragment", 1)
        // The sheet dismissed itself after the tap.
        assertFalse(fragment.cityDialog!!.isAdded)
        val model = fragment.locationViewModel
        assertEquals(12, model.selectedCityId.value)
        assertEquals("Khimki", model.selectedCityName.value)
        assertTrue(model.isCitySelected.value!!)
        // A pick is marked as a change until it is saved.
        assertTrue(model.hasChanges.value!!)
        assertEquals("Khimki", activity.text(R.id.current_name_city))
        // The activity-scoped map view model gets the picked city and that city's rankings.
        val map = ViewModelProvider(activity)[RegionMapViewModel::class.java]
        assertEquals(12, map.selectedCityId)
        assertEquals(listOf("Minibus 5", "Bus 342"), map.leastLoadRankings.value!!.map { it.route })

        // Reopening the sheet from the city name checks only the picked city's row.
        fragment.currentNameCity.performClick()
        idle()
        val rows = fragment.cityDialog!!.requireView().findViewById<LinearLayout>(R.id.sheet_items)
        assertEquals(listOf(false, true, false), (0 until rows.childCount).map { (rows.getChildAt(it) as CheckedTextView).isChecked })
    }

    @Test
    fun pickingARegionChecksItAndLoadsItsCities() {
        save(1, 11)
        val activity = launch()
        val fragment = activity.location
        val model = fragment.locationViewModel
        val checking = mutableListOf<Boolean>()
        // Records every value: false from the first load, then true while the new region is
        // checked, then false.
        model.regionCheckingLoadingBarVisibility.observeForever { checking += it }
        // Row 1 is region 2, which the backend serves. changeRegion loads with -1, so saved city
        // 11 does not carry over and no city is selected.
        pick(activity, fragment.regionSelector, "RegionBottomSheetDialogFragment", 1)
        assertEquals(listOf(false, true, false), checking)
        assertEquals(2, model.selectedRegionId.value)
        assertEquals("Leningrad Region", model.selectedRegionName.value)
        assertEquals("North-West", model.selectedRegionGroup.value)
        assertEquals(listOf("Gatchina", "Vyborg"), model.cities.value!!.map { it.name })
        assertEquals(-1, model.selectedCityId.value)
        assertEquals("Choose the city", fragment.currentNameCity.text.toString())
        // The warning stays hidden for a served region.
        assertEquals(View.GONE, fragment.warning.visibility)
    }

    @Test
    fun aRefusedRegionGivesThePreviousOneBack() {
        save(2, 22)
        val activity = launch()
        val model = activity.location.locationViewModel
        // Row 4 is a region the backend refuses. Region 2 and city 22 come back unchanged, and the
        // loader ends off.
        pick(activity, activity.location.regionSelector, "RegionBottomSheetDialogFragment", 4)
        assertEquals(2, model.selectedRegionId.value)
        assertEquals("Leningrad Region", model.selectedRegionName.value)
        assertEquals("North-West", model.selectedRegionGroup.value)
        assertEquals(22, model.selectedCityId.value)
        assertFalse(model.regionCheckingLoadingBarVisibility.value!!)
    }

    @Test
    fun savingKeepsTheChoiceForTheNextLaunch() {
        val activity = launch()
        val fragment = activity.location
        // Row 2 is the third city of region 1, id 13.
        pick(activity, fragment.citySelector, "CityBottomSheetDialogFragment", 2)
        // The save writes region and city and clears hasChanges; a new launch then shows the saved
        // city.
        fragment.buttonSave.performClick()
        idle()
        assertEquals(1, AppSettings.savedRegionId)
        assertEquals(13, AppSettings.savedCityId())
        assertFalse(fragment.locationViewModel.hasChanges.value!!)
        assertEquals("Kolomna", launch().text(R.id.current_name_city))
    }

    @Test
    fun theOnlyCityOfARegionIsSavedWithItsControlsHidden() {
        // Region 3 has a single city, which is selected and saved with no user action while its
        // picker and frame stay hidden.
        save(3)
        val fragment = launch().location
        assertEquals(View.GONE, fragment.citySelector.visibility)
        assertEquals(View.GONE, fragment.selectedCityFrame.visibility)
        assertEquals(3, AppSettings.savedRegionId)
        assertEquals(31, AppSettings.savedCityId())
    }

    @Test
    fun aLoadedContentWithNoCitiesClosesTheOpenedScreen() {
        // Region 4 loads with no cities.
        save(4)
        val activity = launch()
        val base = activity.location
        // A second location screen goes on the back stack over the first.
        activity.profile.childFragmentManager.beginTransaction()
            .replace(R.id.profile_content, CitySelectionFragment()).addToBackStack(null).commit()
        idle()
        val opened = activity.location
        assertTrue(opened.locationViewModel.isCityListEmpty)
        val news = ViewModelProvider(activity)[NewsViewModel::class.java]
        // While news loads, the opened screen stays.
        news.state.value = true
        idle()
        assertEquals(opened, activity.location)
        // When news finishes loading and the opened screen's city list is empty, the screen is
        // popped back to the base one.
        news.state.value = false
        idle()
        assertEquals(base, activity.location)
    }

    @Test
    fun settingsOpenOnlyOnceNothingLoadsAndHomeClosesThem() {
        val activity = launch()
        val profile = activity.profile
        val cards = ViewModelProvider(activity)[VirtualCardViewModel::class.java]
        // While the virtual card loads, the settings item only shows the profile loader and leaves
        // the open pending.
        cards.isLoading.value = true
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        idle()
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.profile_loader).visibility)
        assertNull(profile.settingsFragment)
        assertTrue(activity.location.pendingSettingsOpen)

        // Once loading ends, the next tap opens settings in their own container, hides the content
        // and titles the bar Settings.
        cards.isLoading.value = false
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        idle()
        val settings = profile.settingsFragment!!
        assertTrue(settings.isOpened)
        assertEquals(settings, profile.childFragmentManager.findFragmentById(R.id.settings_container))
        assertEquals(View.GONE, profile.requireView().findViewById<View>(R.id.profile_content).visibility)
        assertEquals("Settings", activity.supportActionBar!!.title)

        // Home removes settings, clears the reference and shows the content again.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertNull(profile.settingsFragment)
        assertNull(profile.childFragmentManager.findFragmentById(R.id.settings_container))
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.profile_content).visibility)
    }

    @Test
    fun pickingTheSavedCityIsAChangeOnlyInAnotherRegion() {
        save(2, 22)
        val fragment = launch().location
        val model = fragment.locationViewModel
        val handler = LocationItemSelectedHandler(fragment, 0)
        // Picking the saved city of the saved region is not a change.
        handler(MapListItem(22, "Vyborg", "", ""))
        assertFalse(model.hasChanges.value!!)
        // Any other city is a change.
        handler(MapListItem(21, "Gatchina", "", ""))
        assertTrue(model.hasChanges.value!!)
        // With the saved region now 1, picking city 22 again counts as a change, because the
        // region differs.
        save(1, 22)
        handler(MapListItem(22, "Vyborg", "", ""))
        assertTrue(model.hasChanges.value!!)
    }
}
