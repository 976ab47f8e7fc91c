/*
 * Pairs one station with a single concrete fuel type and its price.
 */
package de.norraro.app.data

data class FuelOffer(
    val station: FuelStation,
    val fuel: FuelFilter,
    val price: Double
)
