/*
 * Holds the map's selected city and the least-loaded routes fetched for it. Each fetch runs in
 * viewModelScope and publishes the backend's list when it arrives, so whichever fetch finishes
 * last wins.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.map.LoadRanking

class RegionMapViewModel : ViewModel() {
    var selectedCityId = -1
    val leastLoadRankings = MutableLiveData<List<LoadRanking>>()

    fun fetchLeastLoadRankings(cityId: Int, regionId: Int) {
        viewModelScope.launch {
            leastLoadRankings.value = App.api.getLeastLoadRankings(cityId, regionId)
        }
    }
}
