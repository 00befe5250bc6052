/*
 * Sheet of cities shown by name with the row at selectedCityIndex checked; -1 checks none.
 */
package app.location

import ru.cyvezo.transport.api.models.map.MapListItem

class CityBottomSheetDialogFragment(cities: List<MapListItem>, selectedCityIndex: Int, rootHeight: Int) :
    ItemBottomSheetDialogFragment<MapListItem>(cities, selectedCityIndex, rootHeight, { it.name })
