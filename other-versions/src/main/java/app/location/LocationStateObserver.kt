/*
 * Drives the location screen's views from several LiveData streams. One observer instance is made
 * per stream, with a fixed branch index. onChanged casts the emitted value to the type that branch
 * expects, then toggles visibility, text, click listeners, or the parent fragment's progress and
 * errors. Some branches also read other fragment state, such as the current cities list, and one
 * branch attaches another instance of this observer. So the fragment's views and view models must
 * be ready before any value arrives.
 */
package app.location

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import common.AppSettings
import common.VirtualCardConfig
import kotlinx.coroutines.launch
import loading.LoadException
import loading.LoadResult
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ui.ProfileFragment
import ui.ViewClickListener

// The branch index selects which LiveData of the location screen this observer handles.
class LocationStateObserver(private val fragment: LocationFragment, private val branch: Int) : Observer<Any?> {
    /**
     * Each branch casts value with as, so a value of another type, or a null cast to a non-null
     * type, throws instead of being ignored. The branch index must therefore match the stream the
     * instance is attached to.
     */
    override fun onChanged(value: Any?) {
        when (branch) {
            // True means cities are still loading, so the city frame and labels are shown with a
            // spinner in place of the selector.
            0 -> if (value as Boolean) {
                fragment.citySelector.visibility = View.VISIBLE
                fragment.cityDescription.visibility = View.VISIBLE
                fragment.currentNameCity.visibility = View.VISIBLE
                fragment.selectedCityFrame.visibility = View.VISIBLE
                fragment.citySelector.visibility = View.INVISIBLE
                fragment.cityLoadingView.visibility = View.VISIBLE
            } else {
                fragment.cityLoadingView.visibility = View.INVISIBLE
                // After loading, the selector is shown only when there are at least two cities. A
                // null list, an empty list or a single city hides it; for example, size 1 falls to
                // else and stays INVISIBLE.
                when ((fragment.locationViewModel.cities.value as List<*>?)?.size) {
                    null -> {
                        fragment.citySelector.visibility = View.INVISIBLE
                    }
                    in 2..Int.MAX_VALUE -> {
                        fragment.citySelector.visibility = View.VISIBLE
                    }
                    else -> {
                        fragment.citySelector.visibility = View.INVISIBLE
                    }
                }
            }
            // While the region check runs, tapping the region name goes to ViewClickListener(2)
            // rather than the region handler. When the check ends, LocationClickListener with code
            // 5 is restored.
            1 -> if (value as Boolean) {
                fragment.regionSelector.visibility = View.INVISIBLE
                fragment.regionCheckingLoadingView.visibility = View.VISIBLE
                fragment.currentNameRegion.setOnClickListener(ViewClickListener(2))
            } else {
                fragment.regionCheckingLoadingView.visibility = View.INVISIBLE
                fragment.regionSelector.visibility = View.VISIBLE
                fragment.currentNameRegion.setOnClickListener(LocationClickListener(fragment, 5))
            }
            // With two or more regions, the name opens LocationClickListener code 4. With zero or
            // one region, the selector is hidden and ViewClickListener(2) handles taps.
            2 -> when ((value as List<*>).size) {
                in 2..Int.MAX_VALUE -> {
                    fragment.regionSelector.visibility = View.VISIBLE
                    fragment.currentNameRegion.setOnClickListener(LocationClickListener(fragment, 4))
                }
                else -> {
                    fragment.regionSelector.visibility = View.INVISIBLE
                    fragment.currentNameRegion.setOnClickListener(ViewClickListener(2))
                }
            }
            // These streams only trigger a full re-evaluation through handleSettingsState. Branch
            // 11 is the one this class attaches to isLoading.
            3, 4, 5, 6, 7, 8, 9, 11 -> {
                fragment.handleSettingsState()
            }
            10 -> value.let {
                // Only false does anything; true is ignored. A user who is neither authorized nor
                // a guest only gets the navigation updated, while authorized users and guests get
                // content reloaded.
                if (!(it as Boolean)) {
                    VirtualCardShortcutHelper.checkShortcuts()
                    if (!AppSettings.isAuthorized() && !AppSettings.isGuest()) {
                        (fragment.requireActivity() as NewMainActivity).updateNavigation(false)
                    } else {
                        if (AppSettings.isAuthorized()) {
                            // Virtual card loading happens only for authorized users when the
                            // feature is available. updateCards runs on the view model's coroutine
                            // scope instead of inside this callback.
                            if (VirtualCardConfig.isAvailable()) {
                                fragment.virtualCardViewModel.loadCards()
                                fragment.virtualCardViewModel.loadCardSettings()
                                (fragment.requireActivity() as NewMainActivity).showVirtualCards()
                                val model = fragment.virtualCardViewModel
                                model.viewModelScope.launch {
                                    model.updateCards()
                                }
                                // The cards map is loaded only when sync is on and nothing is
                                // cached yet. The sync call after it is wrapped so that a failure
                                // does not stop the remaining loads.
                                if (VirtualCardConfig.isSyncEnabled()) {
                                    val map = fragment.virtualCardViewModel.cardsMap.value as Map<*, *>?
                                    if (map.isNullOrEmpty()) {
                                        fragment.virtualCardViewModel.loadCardsMap()
                                    }
                                }
                                try {
                                    if (VirtualCardConfig.isSyncEnabled()) {
                                        fragment.virtualCardViewModel.syncCardsMap()
                                    }
                                } catch (ignored: Exception) {
                                    // Ignored
                                }
                            }
                        }
                        if (AppSettings.isAuthorized()) {
                            fragment.profileViewModel.value.loadProfile()
                        }
                        fragment.favoriteCardsViewModel.value.loadFavoriteCards(false)
                        fragment.newsViewModel.value.loadNews()
                        fragment.faqViewModel.value.loadFaq()
                        // Each time this branch runs, a new observer with branch 11 is attached to
                        // isLoading. It is bound to the view lifecycle, so LiveData drops it when
                        // the view is destroyed.
                        fragment.virtualCardViewModel.isLoading.observe(
                            fragment.viewLifecycleOwner,
                            LocationStateObserver(fragment, 11)
                        )
                        fragment.infoViewModel.value.loadInfo()
                        fragment.bannersViewModel.value.loadBanners()
                        fragment.servicesViewModel.value.loadServices()
                        // Any exception here is swallowed. isWasNoConnection is set only if both
                        // activity calls succeed, and the parent reload is skipped if anything
                        // before it throws.
                        try {
                            (fragment.requireActivity() as NewMainActivity).setConnectionState(true)
                            (fragment.requireActivity() as NewMainActivity).refreshContent()
                            fragment.isWasNoConnection = true
                            (fragment.requireParentFragment() as ProfileFragment).reload()
                        } catch (ignored: Exception) {
                            // Ignored
                        }
                    }
                }
            }
            12 -> {
                fragment.currentNameRegion.text = value as String?
            }
            13 -> value.let {
                it as Boolean
                // True shows the warning and relabels the save button as Next. False removes the
                // warning from the layout (GONE) and restores Save.
                fragment.warning.visibility =
                    if (it) View.VISIBLE else View.GONE
                fragment.buttonSave.text = fragment.getString(if (it) R.string.action_next else R.string.action_save)
            }
            14 -> value.let {
                it as Boolean
                fragment.buttonSave.visibility = if (it) View.VISIBLE else View.GONE
            }
            15 -> value.let {
                it as LoadResult
                // A successful save reloads the parent profile screen.
                if (it.success)
                    (fragment.requireParentFragment() as ProfileFragment).reload()
                val e = it.error
                // An error with code -2 rolls the form back to the names held in regionMap and
                // hides the warning and save button. The city frame stays visible only when a city
                // name exists. Afterwards, showError is called with the result's error in every
                // case, including success.
                if (e is LoadException && e.code == -2)
                    fragment.regionMap.let { reg ->
                        with(fragment.currentNameRegion) {
                            text = reg.value.regionName.value
                        }
                        val city = reg.value.cityName.value
                        fragment.currentNameCity.text = city
                        fragment.warning.visibility = View.GONE
                        fragment.buttonSave.visibility = View.GONE
                        if (city.isNullOrEmpty()) {
                            fragment.selectedCityFrame.visibility = View.INVISIBLE
                        } else {
                            fragment.selectedCityFrame.visibility = View.VISIBLE
                        }
                    }
            (fragment.requireParentFragment() as ProfileFragment).showError(e)
            }
            16 -> value.let {
                it as Boolean
                if (it)
                    (fragment.requireParentFragment() as ProfileFragment).showProgress()
                else
                    (fragment.requireParentFragment() as ProfileFragment).hideProgress()
            }
            17 -> value.let {
                it as List<*>
                // For example, with one city the selector is INVISIBLE but the label and frame are
                // VISIBLE. An empty list sets all four city views to GONE, so they take no layout
                // space.
                when (it.size) {
                    in 2..Int.MAX_VALUE -> fragment.citySelector.visibility = View.VISIBLE
                    else -> fragment.citySelector.visibility = View.INVISIBLE
                }
                if (it.isNotEmpty()) {
                    fragment.cityDescription.visibility = View.VISIBLE
                    fragment.currentNameCity.visibility = View.VISIBLE
                    fragment.selectedCityFrame.visibility = View.VISIBLE
                } else {
                    fragment.citySelector.visibility = View.GONE
                    fragment.cityDescription.visibility = View.GONE
                    fragment.currentNameCity.visibility = View.GONE
                    fragment.selectedCityFrame.visibility = View.GONE
                }
            }
            18 -> value.let {
                it as String
                // An empty name falls back to the not-found string instead of leaving the label
                // blank.
                if (it.isNotEmpty()) {
                    fragment.currentNameCity.text = it
                } else {
                    fragment.currentNameCity.text = fragment.getString(R.string.location_city_non_found)
                }
            }
            else -> value.let {
                // Any other branch index expects a Boolean. It toggles the city description and
                // switches the city name between two colour resources.
                it as Boolean
                fragment.cityDescription.visibility = if (it) View.VISIBLE else View.INVISIBLE
                fragment.currentNameCity.setTextColor(ContextCompat.getColor(fragment.requireContext(),
                    if (it)
                        R.color.colorInstance
                    else
                        R.color.colorPrimary))
            }
        }
    }
}
