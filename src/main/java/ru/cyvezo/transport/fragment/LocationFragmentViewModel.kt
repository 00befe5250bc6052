/*
 * Keeps the location screen's state as LiveData: the lists fetched from App.api, the selected
 * region and city, and flags for loaders, pickers and unsaved changes. getRegions runs first and
 * picks the saved or first region. changeRegion and launchSaveCityForUser change the choice later,
 * and saveUserSelectedRegion writes it to AppSettings. Every city detail is derived from
 * selectedCityId by one observer, so other code sets only the id. Values are set with .value,
 * which LiveData allows only on the main thread, so every method must run there.
 */
package ru.cyvezo.transport.fragment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.utils.AppSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem

class LocationFragmentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Empty until the first fetch, so before loadCities the observer finds no city.
     */
    private var internalRegions = emptyList<RegionItem>()
    /**
     * Set only by loadCities; reaches the screen through getInternalCities.
     */
    private var internalCities = emptyList<MapListItem>()

    val regions = MutableLiveData<List<RegionItem>>()
    val cities = MutableLiveData<List<MapListItem>>()
    val currentNameCity = MutableLiveData<String>()
    val locationAddressTxt = MutableLiveData<String>()
    val locationDescription = MutableLiveData<String>()
    val pickRegion_ImgVisibility = MutableLiveData<Boolean>()
    val pickCity_ImgVisibility = MutableLiveData<Boolean>()
    val cityLoadBarVisibility = MutableLiveData<Boolean>()
    val regionCheckingLoadingBarVisibility = MutableLiveData<Boolean>()
    val contentBackground = MutableLiveData<Int>()
    val selectedRegionId = MutableLiveData<Int>()
    val selectedRegionName = MutableLiveData<String>()
    val selectedRegionGroup = MutableLiveData<String>()
    /**
     * -1 means no city. Because it starts with a value, the observer runs as soon as it is
     * attached and shows the prompt.
     */
    val selectedCityId = MutableLiveData(-1)
    val selectedCityName = MutableLiveData<String>()
    /**
     * -1 while the selected id is not in internalCities.
     */
    val selectedCityIndex = MutableLiveData(-1)
    val isCitySelected = MutableLiveData(false)
    /**
     * Set by a passed region check and cleared by a save.
     */
    val hasChanges = MutableLiveData(false)
    var isCheckRegionLoading = false
    /**
     * True when the saved city was found in the loaded list, or once the user picks one.
     */
    var isSelectedCityLoaded = false
    /**
     * True before any list is published too, since the value is then null.
     */
    val isCityListEmpty get() = cities.value.isNullOrEmpty()

    // The selected city's name, flag and what the screen shows of it follow selectedCityId, whoever sets it.
    private val showSelectedCity = Observer<Int> { id ->
        val index = internalCities.indexOfFirst { it.id == id }
        // Example: cities [11, 12, 13] and id 12 give index 1 and that city's details. An id of
        // -1, or one not in the list, gives -1, a null city, the choose-the-city prompt and empty
        // address and description.
        val city = internalCities.getOrNull(index)
        selectedCityIndex.value = index
        selectedCityName.value = city?.name
        isCitySelected.value = city != null
        currentNameCity.value = city?.name ?: getApplication<Application>().getString(R.string.choose_the_city)
        locationAddressTxt.value = city?.address.orEmpty()
        locationDescription.value = city?.description.orEmpty()
    }

    init {
        // observeForever has no lifecycle owner, so onCleared removes it by hand.
        selectedCityId.observeForever(showSelectedCity)
    }

    override fun onCleared() {
        selectedCityId.removeObserver(showSelectedCity)
    }

    /** Selects the saved region, or else the first, and loads its cities with the saved city. */
    suspend fun getRegions() {
        // The bar stays on through both backend calls.
        regionCheckingLoadingBarVisibility.value = true
        internalRegions = App.api.getRegions()
        // Example: saved id 2 with regions 1 to 5 picks region 2. A saved -1, or an id no longer
        // listed, falls back to the first region; an empty list selects none and loads no cities.
        val region = internalRegions.firstOrNull { it.id == AppSettings.savedRegionId } ?: internalRegions.firstOrNull()
        if (region != null) {
            selectedRegionId.value = region.id
            selectedRegionName.value = region.name
            selectedRegionGroup.value = region.group
            // Cities load only for a region the backend serves, and the saved city is kept only if
            // the new list has it.
            if (App.api.checkRegion(region.id)) loadCities(region.id, AppSettings.savedCityId())
        }
        regionCheckingLoadingBarVisibility.value = false
    }

    fun getInternalRegions() {
        regions.value = internalRegions
        // The region picker shows only when there are at least two regions.
        pickRegion_ImgVisibility.value = internalRegions.size > 1
    }

    fun getInternalCities() {
        cities.value = internalCities
    }

    private suspend fun loadCities(regionId: Int, cityId: Int) {
        cityLoadBarVisibility.value = true
        internalCities = App.api.getCities(regionId)
        // Example: saved city 22 with cities [21, 22] keeps 22. A city from another region, or -1,
        // becomes -1 and the prompt shows.
        isSelectedCityLoaded = internalCities.any { it.id == cityId }
        selectedCityId.value = if (isSelectedCityLoaded) cityId else -1
        // The city picker needs city selection on and at least two cities; a single city leaves
        // nothing to pick.
        pickCity_ImgVisibility.value = AppSettings.isCitySelectionEnabled() && internalCities.size > 1
        // Published after selectedCityId, so the details already match the new list when it
        // reaches the screen.
        getInternalCities()
        cityLoadBarVisibility.value = false
    }

    /**
     * The region is already shown as selected; a region that the backend refuses gives the
     * previous one back, else its cities load and the city choice resets.
     */
    suspend fun changeRegion(region: RegionItem, previousRegionId: Int?, previousRegionName: String?, previousGroup: String?) {
        regionCheckingLoadingBarVisibility.value = true
        if (App.api.checkRegion(region.id)) {
            // -1 so no earlier city carries into the new region and the city choice resets.
            loadCities(region.id, -1)
            // Counted as a change only once the backend accepts the region.
            hasChanges.value = true
        } else {
            // The caller saved these before showing the new region. A refusal restores them and
            // leaves the cities and the selected city as they were.
            selectedRegionId.value = previousRegionId
            selectedRegionName.value = previousRegionName
            selectedRegionGroup.value = previousGroup
        }
        regionCheckingLoadingBarVisibility.value = false
    }

    fun launchSaveCityForUser(city: MapListItem) {
        // Runs in viewModelScope on the main thread. Setting the id updates the shown city through
        // the observer, and the save that follows also clears hasChanges.
        viewModelScope.launch {
            isSelectedCityLoaded = true
            selectedCityId.value = city.id
            saveUserSelectedRegion()
        }
    }

    fun saveUserSelectedRegion() {
        // A missing region or city is written as -1, which AppSettings reads back as none.
        AppSettings.savedRegionId = selectedRegionId.value ?: -1
        AppSettings.saveCityId(selectedCityId.value ?: -1)
        hasChanges.value = false
    }
}
