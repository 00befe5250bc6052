/*
 * Answers TransportApi from the transport-data.json resource, parsed once; cities need a served
 * region, and rankings need a city in that region, sorted by ascending load.
 */
package ru.cyvezo.transport.api

import org.json.JSONObject
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.LoadRanking
import ru.cyvezo.transport.api.models.map.MapListItem

/**
 * Stand-in for the transport backend, which can't be had here: it answers in process from
 * stubs/transport-data.json, computing each answer from the request.
 */
class BackendStub : TransportApi {
    private val data = JSONObject(javaClass.getResourceAsStream("/transport-data.json")!!.bufferedReader().readText())

    private fun objects(name: String) = data.getJSONArray(name).let { array -> List(array.length()) { array.getJSONObject(it) } }

    override suspend fun getRegions() =
        objects("regions").map { RegionItem(it.getInt("id"), it.getString("name"), it.getString("group")) }

    override suspend fun checkRegion(regionId: Int) =
        objects("regions").any { it.getInt("id") == regionId && it.getBoolean("served") }

    override suspend fun getCities(regionId: Int): List<MapListItem> {
        require(checkRegion(regionId)) { "region $regionId is not served" }
        return objects("cities").filter { it.getInt("region") == regionId }
            .map { MapListItem(it.getInt("id"), it.getString("name"), it.getString("address"), it.getString("description")) }
    }

    override suspend fun getLeastLoadRankings(cityId: Int, regionId: Int): List<LoadRanking> {
        require(getCities(regionId).any { it.id == cityId }) { "city $cityId is not in region $regionId" }
        return objects("routes").filter { it.getInt("city") == cityId }
            .map { LoadRanking(it.getString("route"), it.getInt("load")) }.sortedBy { it.load }
    }
}
