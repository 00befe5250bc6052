/*
 * Region sheet that checks the row whose id matches; an id not in the list gives index -1, so no
 * row is checked.
 */
package app.location

import ru.cyvezo.transport.api.models.info.RegionItem

class RegionBottomSheetDialogFragment(regions: List<RegionItem>, selectedRegionId: Int, rootHeight: Int) :
    ItemBottomSheetDialogFragment<RegionItem>(regions, regions.indexOfFirst { it.id == selectedRegionId }, rootHeight, { it.name })
