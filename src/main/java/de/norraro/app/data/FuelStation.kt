/*
 * Models a station with optional per-fuel prices and picks the cheapest offer, preferring open
 * stations. findCheapestOffer uses priceFor for a single fuel and expands ALL into one offer per
 * priced fuel.
 */
package de.norraro.app.data

data class FuelStation(
    val id: String,
    val name: String,
    val brand: String,
    val street: String,
    val houseNumber: String,
    val postCode: String,
    val place: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double,
    val isOpen: Boolean,
    val e5: Double?,
    val e10: Double?,
    val diesel: Double?
) {
    val address: String get() = "$street $houseNumber, $postCode $place"

    fun hasPrice(filter: FuelFilter): Boolean = when (filter) {
        FuelFilter.ALL -> listOf(e5, e10, diesel).any { it != null }
        FuelFilter.E5 -> e5 != null
        FuelFilter.E10 -> e10 != null
        FuelFilter.DIESEL -> diesel != null
    }

    fun priceFor(filter: FuelFilter): Double? = when (filter) {
        // For ALL this is the lowest of the three prices, or null when none is set.
        FuelFilter.ALL -> listOfNotNull(e5, e10, diesel).minOrNull()
        FuelFilter.E5 -> e5
        FuelFilter.E10 -> e10
        FuelFilter.DIESEL -> diesel
    }
}

fun findCheapestOffer(
    stations: List<FuelStation>,
    filter: FuelFilter
): FuelOffer? {
    val openStations = stations.filter { it.isOpen }
    // If no station is open, the closed ones are still considered, so the result is not null just
    // because all are closed.
    val candidates = openStations.ifEmpty { stations }

    return candidates
        .flatMap { station ->
            when (filter) {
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
