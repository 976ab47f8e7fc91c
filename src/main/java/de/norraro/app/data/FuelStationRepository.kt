/*
 * Suspending source of fuel stations within a radius around given coordinates.
 */
package de.norraro.app.data

interface FuelStationRepository {
    suspend fun nearbyStations(
        latitude: Double,
        longitude: Double,
        radiusKm: Int
    ): List<FuelStation>
}
