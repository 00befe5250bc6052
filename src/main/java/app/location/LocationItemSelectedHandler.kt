/*
 * Handles a pick from the city or region list by writing it into the shared location view model. A
 * city pick updates the selected city fields and recomputes hasChanges against saved settings. A
 * region pick hides the city frame and warning, stores the new region, and launches changeRegion
 * with the previous selection.
 */
package app.location

import android.view.View
import androidx.lifecycle.viewModelScope
import common.Analytics
import app.utils.AppSettings
import common.logEvent
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem

// The branch index selects whether a city (0) or a region (otherwise) was picked.
class LocationItemSelectedHandler(private val fragment: CitySelectionFragment, private val branch: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (branch) {
            0 -> value.let {
                it as MapListItem
                with(fragment.locationViewModel) {
                    logEvent(
                        Analytics,
                        "SELECT CITY",
                        it.name.toString(),
                    )
                    selectedCityId.value = it.id
                    selectedCityName.value = it.name
                    isCitySelected.value = true
                    // hasChanges is false only when both the picked city and the current region
                    // match the saved ones. For example, with saved city 5 and region 2, picking
                    // city 5 while region 2 is selected gives false, and any other city gives
                    // true.
                    hasChanges.value =
                        if (it.id == AppSettings.savedCityId())
                            selectedRegionId.value != AppSettings.savedRegionId
                        else
                            true
                }
            }
            else -> value.let {
                it as RegionItem
                fragment.selectedCityFrame.visibility = View.INVISIBLE
                fragment.warning.visibility = View.GONE
                val model = fragment.locationViewModel
                val id = it.id
                val currentRegionId = model.selectedRegionId.value
                // Picking the region that is already selected does nothing. When no region is
                // selected yet, any pick counts as a change.
                if (currentRegionId == null || id != currentRegionId) {
                    // Previous selection is handed over so the change can be rolled back
                    val previousRegionId = model.selectedRegionId.value
                    val previousRegionName = model.selectedRegionName.value
                    val previousGroup = model.selectedRegionGroup.value
                    // The selection is written before the coroutine starts, so observers see the
                    // new region at once while changeRegion runs asynchronously.
                    model.selectedRegionId.value = it.id
                    model.selectedRegionName.value = it.name
                    model.selectedRegionGroup.value = it.group
                    model.viewModelScope.launch {
                        model.changeRegion(it, previousRegionId, previousRegionName, previousGroup)
                    }
                }
            }
        }
    }
}
