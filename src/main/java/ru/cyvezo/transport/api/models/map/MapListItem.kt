/*
 * City rows for the location screen, and a load figure per route for the map.
 */
package ru.cyvezo.transport.api.models.map

/** A city of a region, as the location screen shows it. */
data class MapListItem(val id: Int, val name: String, val address: String, val description: String)

data class LoadRanking(val route: String, val load: Int)
