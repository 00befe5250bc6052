/*
 * Every call suspends, so callers run it in a coroutine. The location view model checks a region
 * before loading its cities. The map view model asks for rankings by city and region id.
 */
package ru.cyvezo.transport.api

import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.LoadRanking
import ru.cyvezo.transport.api.models.map.MapListItem

/** The transport backend. */
interface TransportApi {
    suspend fun getRegions(): List<RegionItem>

    /** False when the backend does not serve the region. */
    suspend fun checkRegion(regionId: Int): Boolean

    suspend fun getCities(regionId: Int): List<MapListItem>

    /** The city's routes, the least loaded first. */
    suspend fun getLeastLoadRankings(cityId: Int, regionId: Int): List<LoadRanking>
}
