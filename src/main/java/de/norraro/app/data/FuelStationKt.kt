@file:JvmName("FuelStationKt")

package de.norraro.app.data

fun findCheapestOffer(
    stations: List<FuelStation>,
    filter: FuelFilter
): FuelOffer? {
    val openStations = stations.filter { it.isOpen }
    // When no station is open, closed stations are still considered, so a result can come from a
    // closed station.
    val candidates = openStations.ifEmpty { stations }

    return candidates
        .flatMap { station ->
            when (filter) {
                // ALL yields one offer per available fuel, so the offer names the concrete fuel
                // type, never ALL.
                FuelFilter.ALL -> listOfNotNull(
                    station.e5?.let { FuelOffer(station, FuelFilter.E5, it) },
                    station.e10?.let { FuelOffer(station, FuelFilter.E10, it) },
                    station.diesel?.let { FuelOffer(station, FuelFilter.DIESEL, it) }
                )
                else -> listOfNotNull(station.priceFor(filter)?.let { FuelOffer(station, filter, it) })
            }
        }
        .minWithOrNull(compareBy<FuelOffer> { it.price }.thenBy { it.station.distanceKm })
}
