/*
 * Holds one immutable snapshot of the screen state and derives from it the list of stations to
 * show. visibleStations applies the fuel, open and favorites filters to stations, then orders the
 * result by distance or by price for the selected fuel. Changing any of these fields reshapes the
 * list without reloading data.
 */
package de.norraro.app

import de.norraro.app.data.FuelFilter
import de.norraro.app.data.FuelStation
import de.norraro.app.data.StationSort

data class MainUiState(
    val stations: List<FuelStation> = emptyList(),
    val loading: Boolean = false,
    val pendingRefresh: Boolean = false,
    val locationPermissionGranted: Boolean = false,
    val radiusKm: Int = 10,
    val loadedRadiusKm: Int? = null,
    val filter: FuelFilter = FuelFilter.ALL,
    val sort: StationSort = StationSort.DISTANCE,
    val openOnly: Boolean = false,
    val favoritesOnly: Boolean = false,
    val favoriteStationIds: Set<String> = emptySet(),
    val analyticsEnabled: Boolean = true,
    val error: String? = null,
    val notice: String? = null,
    val lastUpdatedMillis: Long? = null,
) {
    /**
     * Recomputed from scratch on each read, not cached. The three conditions are ANDed, so with
     * openOnly and favoritesOnly both true only open favorites that have a price for the filter
     * remain.
     */
    val visibleStations: List<FuelStation>
        get() = stations.filter {
            it.hasPrice(filter) &&
                (!openOnly || it.isOpen) &&
                (!favoritesOnly || it.id in favoriteStationIds)
        }.let { filtered ->
            when (sort) {
                StationSort.DISTANCE -> filtered.sortedBy { it.distanceKm }
                // Stations without a price for the filter go last, then cheapest first, then nearest.
                StationSort.PRICE -> filtered.sortedWith(
                    compareBy<FuelStation>({ it.priceFor(filter) == null }, { it.priceFor(filter) }, { it.distanceKm }),
                )
            }
        }
}
