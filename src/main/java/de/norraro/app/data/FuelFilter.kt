/*
 * Fuel selection with a display label, where ALL stands for any fuel.
 */
package de.norraro.app.data

enum class FuelFilter(val label: String) {
    ALL("Alle"),
    E5("Super E5"),
    E10("Super E10"),
    DIESEL("Diesel")
}
