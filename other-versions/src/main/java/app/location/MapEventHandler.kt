/*
 * Routes map callbacks by a fixed kind code. Kind 0 takes the ready MapController, stores it on
 * the fragment, attaches the cluster, marker, location-source and map-click listeners, marks the
 * map ready and launches loadMapData. Kind 1 moves the camera to a MapTag's coordinates when the
 * network is up. Kind 2 hands a chosen MapListItem to the view model. Any other kind zooms one
 * step in on a tapped cluster, and the cluster listener built in kind 0 is a new handler of kind
 * 3, so cluster taps come back through that last branch.
 */
package app.location

import androidx.lifecycle.lifecycleScope

import app.adapters.FunctionAdapter
import app.callbacks.ClickAdapter
import app.geo.MapLocation
import app.map.MapController
import app.utils.Utils
import app.utils.log

import kotlinx.coroutines.launch

import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * Implements a plain function type so it can be wrapped by the adapters below. kind is fixed at
 * construction and picks the branch in invoke.
 */
internal class MapEventHandler(
    private val mapFragment: MapFragment,
    private val kind: Int
) : (Any?) -> Any {
    /**
     * The argument type has to match kind; a mismatched value fails at the cast with
     * ClassCastException.
     */
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                val map = value as MapController
                mapFragment.mapController = map
                // Cluster taps are handed to a new handler of kind 3, which is served by the else
                // branch of this same method.
                map.mapView.setOnClusterClickListener(
                    FunctionAdapter(MapEventHandler(mapFragment, 3), 9))

                val map2 = mapFragment.mapController
                if (map2 != null) {
                    map2.mapView.setOnMarkerClickListener(
                        ClickAdapter(MapClickHandler(mapFragment, 0), 2))
                }

                val map3 = mapFragment.mapController
                if (map3 != null) {
                    map3.mapView.setLocationSource(androidx.lifecycle.U(
                        LocationSourceHandler(mapFragment, 1), 11))
                }

                val map4 = mapFragment.mapController
                if (map4 != null) {
                    map4.mapView.setOnMapClickListener(
                        ClickAdapter(MapClickHandler(mapFragment, 1), 1))
                }

                // The ready flag is set only after every listener is attached, and data loading
                // starts after that.
                mapFragment.isMapReady = true
                mapFragment.lifecycleScope.launch {
                    mapFragment.loadMapData()
                }
                return Unit
            }
            1 -> {
                val tag = value as MapTag
                if (Utils.isNetworkAvailable()) {
                    // This runs before the coordinates are read, so it has already happened when
                    // getLat or getLng throws.
                    mapFragment.prepareCameraMove()
                    try {
                        val lat: Double = tag.getLat()
                        val lng: Double = tag.getLng()
                        mapFragment.lifecycleScope.launch {
                            mapFragment.moveToPoint(lat, lng)
                        }
                        return Unit
                    } catch (_: NullPointerException) {
                        return Unit
                    }
                }
                // Reached only when the network check fails; the camera stays where it is and a
                // message is shown instead.
                val baseActivity = mapFragment.requireActivity() as BaseActivity
                baseActivity.showMessage(0, mapFragment.getString(R.string.check_internet_connection))
                return Unit
            }
            2 -> {
                val city = value as MapListItem
                mapFragment.isCitySelected = true
                mapFragment.mapViewModel.selectCity(city)
                return Unit
            }
            else -> {
                val mapLocation = value as MapLocation
                Utils.log("OpenMap", "Clusterlocatin = $mapLocation")
                // A cluster tap that arrives before a controller is stored is ignored.
                val map = mapFragment.mapController ?: return Unit
                val zoom = map.mapView.getZoom()
                // The camera zooms one step in while moving, so a current zoom of 12 makes it move
                // to the cluster at 13.
                val newZoom = if (zoom != null) zoom + 1 else null
                map.moveCamera(mapLocation, newZoom!!.toFloat(), true)
                return Unit
            }
        }
    }
}
