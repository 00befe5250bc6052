/*
 * Shows the region and city picker hosted inside a ProfileFragment. onCreateView starts region
 * loading, binds the views, and registers one LocationStateObserver for each LiveData, giving each
 * an integer code that picks its branch in onChanged. Codes 0 to 2 and 12 to 18 come from the
 * fragment's own LocationFragmentViewModel and drive texts, visibilities, spinners and ranking
 * fetches. Codes 3 to 9 come from activity-scoped content view models and may pop this screen.
 * Picks are made in bottom sheets shown through the child manager and answered by
 * LocationItemSelectedHandler. handleSettingsState opens a SettingsFragment in the parent once no
 * content model is loading and an open request is pending.
 */
package app.location

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import app.profile.ProfileFragment
import app.utils.AppSettings

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.LocationFragmentViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.circleProgressView.CircleProgressView

/**
 * Hilt supplies the view models requested below through viewModels and activityViewModels.
 */
@AndroidEntryPoint
class CitySelectionFragment : Fragment(){
    /**
     * The sheet references are kept so that a sheet still on screen can be dismissed before a new
     * one is shown.
     */
    var cityDialog: CityBottomSheetDialogFragment? = null
    var regionDialog: RegionBottomSheetDialogFragment? = null
    /**
     * The height of root is passed to each bottom sheet when it opens.
     */
    lateinit var root: View
    lateinit var mFragmentManager: FragmentManager
    lateinit var cityDescription: TextView
    lateinit var cityAddress: TextView
    lateinit var currentNameCity: TextView
    lateinit var citySelector: ImageView
    lateinit var regionSelector: ImageView
    lateinit var selectedCityFrame: View
    lateinit var contentView: View
    lateinit var cityLoadingView: CircleProgressView
    lateinit var regionCheckingLoadingView: CircleProgressView
    lateinit var buttonSave: Button
    lateinit var warning: TextView

    /**
     * This one is scoped to this fragment. The models below are shared with the activity, so their
     * state also reflects work started by other screens.
     */
    internal val locationViewModel by viewModels<LocationFragmentViewModel>()

    private val regionMapViewModel by activityViewModels<RegionMapViewModel>()

    private val faqViewModel by activityViewModels<FaqViewModel>()

    private val newsViewModel by activityViewModels<NewsViewModel>()

    private val infoViewModel by activityViewModels<InfoViewModel>()

    private val bannersViewModel by activityViewModels<BannersViewModel>()

    private val servicesViewModel by activityViewModels<ServicesViewModel>()

    private val favoriteCardsViewModel by activityViewModels<FavoriteCardsViewModel>()

    private val profileViewModel by activityViewModels<ProfileViewModel>()

    private val virtualCardViewModel by activityViewModels<VirtualCardViewModel>()

    /**
     * handleSettingsState reads this flag and clears it, so one request opens settings once.
     */
    var pendingSettingsOpen = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view built by the superclass is ignored; the inflated layout below is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState)

        // Both bottom sheets go through the child manager, so they stay scoped to this fragment.
        mFragmentManager = childFragmentManager

        val model = locationViewModel
        // Region loading starts before the layout exists and runs in the view model's scope. Its
        // result arrives through the regions observer, code 2.
        model.viewModelScope.launch {
            model.getRegions()
        }

        val view = inflater.inflate(R.layout.fragment_location_city, container, false)

        root = view.rootView

        cityLoadingView = view.findViewById(R.id.location_city_prog_bar)
        cityLoadingView.setSpinningBarLength(90F)
        cityLoadingView.setSpinSpeed(5F)

        regionCheckingLoadingView = view.findViewById(R.id.region_check_loading_indicator)
        regionCheckingLoadingView.setSpinningBarLength(90F)
        regionCheckingLoadingView.setSpinSpeed(5F)

        regionSelector = view.findViewById(R.id.location_region_name)

        // The refresh is launched and not awaited, so the sheet opens at once with whatever
        // regions are already held.
        regionSelector.setOnClickListener {
            lifecycleScope.launch {
                locationViewModel.getInternalCities()
            }
            showRegionDialog()

        }

        citySelector = view.findViewById(R.id.curr_city_arrow_indicator)
        // Same as for regions: the city sheet uses the cities value present at the tap, not the
        // refreshed one.
        citySelector.setOnClickListener {
            lifecycleScope.launch {
                locationViewModel.getInternalCities()
            }

            showCityDialog()
        }

        contentView = view.findViewById(R.id.location_content_border)

        buttonSave = view.findViewById(R.id.location_save_btn)

        buttonSave.setOnClickListener {
            lifecycleScope.launch {
                locationViewModel.saveUserSelectedRegion()
            }
        }

        // Codes 3 to 9 belong to the shared content models. Because they are bound to
        // viewLifecycleOwner, they stop when this view is destroyed.
        newsViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 3)
        )

        faqViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 4)
        )

        infoViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 5)
        )

        virtualCardViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 6)
        )

        bannersViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 7)
        )

        servicesViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 8)
        )

        favoriteCardsViewModel.state.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 9)
        )

        warning = view.findViewById(R.id.location_warning)
        cityDescription = view.findViewById(R.id.location_description)
        cityAddress = view.findViewById(R.id.location_address_field)
        currentNameCity = view.findViewById(R.id.current_name_city)

        currentNameCity.setOnClickListener {
            lifecycleScope.launch {
                locationViewModel.getInternalCities()
            }
            showCityDialog()
        }

        selectedCityFrame = view.findViewById(R.id.location_selected_frame)

        // With city selection switched off, the city controls start hidden. Codes 15 and 17 can
        // still make them visible later.
        if (!AppSettings.isCitySelectionEnabled())
        {
            citySelector.visibility = View.GONE
            cityDescription.visibility = View.GONE
            currentNameCity.visibility = View.GONE
            selectedCityFrame.visibility = View.GONE
        }

        locationViewModel.locationAddressTxt.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 12)
        )

        locationViewModel.locationDescription.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 13)
        )

        locationViewModel.pickRegion_ImgVisibility.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 14)
        )

        locationViewModel.pickCity_ImgVisibility.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 15)
        )

        locationViewModel.cityLoadBarVisibility.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 16)
        )

        locationViewModel.cities.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 17)
        )

        locationViewModel.selectedCityId.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 18)
        )

        locationViewModel.contentBackground.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 19)
        )

        locationViewModel.regionCheckingLoadingBarVisibility.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 0)
        )

        locationViewModel.currentNameCity.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 1)
        )

        locationViewModel.regions.observe(
            viewLifecycleOwner,
            LocationStateObserver(this, 2)
        )

        // Needed for onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true)

        return view
    }

    /**
     * Every instance is built with this fragment passed as fragment, so fragment and the outer
     * members refer to the same object.
     */
    private inner class LocationStateObserver(
        private val fragment: CitySelectionFragment,
        private val eventType: Int
    ) : Observer<Any> {
        override fun onChanged(state: Any) {
            when (eventType) {

                0 -> {
                    // The spinner follows the flag and the flag is copied into the view model.
                    // Only when a check ends (false) are the internal regions reloaded.
                    if (state as Boolean) regionCheckingLoadingView.show() else regionCheckingLoadingView.stop()
                    locationViewModel.isCheckRegionLoading = state
                    if (!state) {
                        locationViewModel.getInternalRegions()
                    }
                }
                1 -> {
                    currentNameCity.text = state as CharSequence
                }
                2 -> {
                    val regions = state as List<*>
                    // One region or none hides the selector and two or more show it. Code 14 also
                    // sets this visibility, so whichever value arrives last wins.
                    regionSelector.visibility = if (regions.size > 1) View.VISIBLE else View.GONE
                }
                3 -> {
                    // This closes the screen, popping it from its parent's back stack, only when
                    // this content view model reports false and the city list is empty. A true
                    // state or a non-empty city list leaves the screen in place. Codes 3 to 9 all
                    // share this rule.
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                4 -> {
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                5 -> {
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                6 -> {
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                7 -> {
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                8 -> {
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                9 -> {
                    if (state as Boolean || !locationViewModel.isCityListEmpty) return
                    fragment.parentFragmentManager.popBackStack()
                }
                12 -> {
                    // Codes 12 and 13 copy the view model's text straight into the address and
                    // description fields.
                    cityAddress.text = state as CharSequence
                }
                13 -> {
                    cityDescription.text = state as CharSequence
                }
                14 -> {
                    regionSelector.visibility = if(state as Boolean) View.VISIBLE else View.GONE
                }
                15 -> {
                    val visible = state as Boolean
                    // Arrow and city name share one visibility; the description and frame are left
                    // alone here.
                    citySelector.visibility = if(visible) View.VISIBLE else View.GONE
                    currentNameCity.visibility = if(visible) View.VISIBLE else View.GONE
                }
                16 -> {
                    // Only a false value acts, stopping the spinner. A true value leaves the
                    // spinner as it is.
                    if (!(state as Boolean)) {
                        cityLoadingView.stop()
                    }
                }
                17-> {
                    // Once the selected city has loaded, later city lists change no visibility
                    // here.
                    if (!locationViewModel.isSelectedCityLoaded){
                        when {
                            (state == emptyList<Any>()) -> {
                                citySelector.visibility = View.GONE
                                cityDescription.visibility = View.GONE
                                currentNameCity.visibility = View.GONE
                                selectedCityFrame.visibility = View.GONE
                            }
                            (state as List<*>).size == 1-> {
                                citySelector.visibility = View.GONE
                                cityDescription.visibility = View.GONE
                                currentNameCity.visibility = View.GONE
                                selectedCityFrame.visibility = View.GONE
                                locationViewModel.launchSaveCityForUser(state[0] as MapListItem)
                            }
                            else -> {
                                // With two or more cities the controls are shown and the name
                                // field prompts for a choice.
                                citySelector.visibility = View.VISIBLE
                                cityDescription.visibility = View.VISIBLE
                                currentNameCity.visibility = View.VISIBLE
                                selectedCityFrame.visibility = View.VISIBLE
                                currentNameCity.text = getString(R.string.choose_the_city)
                            }
                        }
                    }
                }
                18 -> {
                    val cityId = state as Int
                    // -1 means no city. For example, city 5 with region -1 records the city but
                    // fetches no rankings, while city 5 with region 2 records the city and fetches
                    // rankings for that pair.
                    if (cityId != -1) {
                        val regionId = locationViewModel.selectedRegionId.value ?: -1
                        regionMapViewModel.selectedCityId = cityId
                        if (regionId != -1) {
                            regionMapViewModel.fetchLeastLoadRankings(cityId, regionId)
                        }
                    }
                }
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned unchanged. Home additionally tells the parent, which
        // has to be a ProfileFragment or the cast fails.
        val onOptionsItemSelected = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            val parent = requireParentFragment() as ProfileFragment
            parent.onHomePressed()
        }
        return onOptionsItemSelected
    }

    private fun showCityDialog() {
        // The city list is only offered while no region check is running
        if (locationViewModel.regionCheckingLoadingBarVisibility.value != false) return
        // Closing a sheet that is still on screen keeps a single city sheet at a time.
        if (cityDialog != null && cityDialog!!.isVisible) cityDialog!!.dismiss()
        val cities = locationViewModel.cities.value ?: emptyList()
        // Zero or one city shows no sheet, for example after code 17 has already saved the only
        // city.
        if (cities.size > 1) {
            cityDialog = CityBottomSheetDialogFragment(
                cities,
                locationViewModel.selectedCityIndex.value ?: -1,
                root.height
            )

            cityDialog!!.onBottomSheetInteractionListener =
                LocationItemSelectedHandler(this, 0)
            cityDialog!!.show(mFragmentManager, "CityBottomSheetDialogFragment")
        }
    }

    private fun showRegionDialog() {
        // Unlike the city sheet, this one is not blocked while a region check runs.
        if (regionDialog != null && regionDialog!!.isVisible) regionDialog!!.dismiss()
        val regions = locationViewModel.regions.value ?: emptyList()
        if (regions.size > 1) {
            regionDialog =

                RegionBottomSheetDialogFragment(
                    regions,
                    locationViewModel.selectedRegionId.value ?: -1,
                    root.height
                )
            regionDialog!!.onBottomSheetInteractionListener =
                LocationItemSelectedHandler(this, 1)
            regionDialog!!.show(mFragmentManager, "RegionBottomSheetDialogFragment")
        }
    }

    /**
     * While any of the seven loading flags is true, the parent shows its loader and nothing opens.
     * The virtual card flag comes from isLoading rather than state.
     */
    fun handleSettingsState() {
        // The comparison with true treats a model that has not emitted yet as not loading.
        val virtualCardLoading = virtualCardViewModel.isLoading.value == true
        val faqLoading = faqViewModel.state.value == true
        val newsLoading = newsViewModel.state.value == true
        val infoLoading = infoViewModel.state.value == true
        val servicesLoading = servicesViewModel.state.value == true
        val bannersLoading = bannersViewModel.state.value == true
        val favoritesLoading = favoriteCardsViewModel.state.value == true

        if (virtualCardLoading || faqLoading || newsLoading || infoLoading ||
            servicesLoading || bannersLoading || favoritesLoading) {
            (requireParentFragment() as ProfileFragment).showLoading()
            return
        }
        // With no open request pending, the call only hides the parent's loader.
        if (!pendingSettingsOpen) {
            (requireParentFragment() as ProfileFragment).hideLoading()
            return
        }
        // The request is cleared before the transaction, so a later call without a new request
        // only hides the loader.
        pendingSettingsOpen = false
        val parent = requireParentFragment() as ProfileFragment
        try {
            val manager = parent.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = parent.requireActivity().currentFocus
            // With no focused view the token is null. Any exception while hiding the keyboard is
            // ignored and the opening goes on.
            manager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        } catch (e: Exception) {
        }
        // A fresh SettingsFragment is created on every opening and replaces whatever sits in the
        // container.
        parent.settingsFragment = SettingsFragment()
        val transaction = parent.childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.settings_open, R.anim.settings_open)
        transaction.replace(R.id.settings_container, parent.settingsFragment!!, "settings_fragment")
        transaction.commit()
        // The parent's own content is hidden while settings are open.
        parent.setContentVisible(false)
        try {
            val settings = parent.settingsFragment
            if (settings != null) {
                // Exceptions from onOpened are swallowed, so the toolbar update below still runs.
                settings.isOpened = true
                settings.onOpened()
            }
        } catch (e: Exception) {
        }
        val mainActivity = parent.activity as NewMainActivity
        val title = parent.getString(R.string.settings_title)
        // The toolbar title is taken from the parent's resources, with the activity obtained from
        // the parent.
        NewMainActivity.updateToolbar(8, title, null, mainActivity, false)
    }

}
