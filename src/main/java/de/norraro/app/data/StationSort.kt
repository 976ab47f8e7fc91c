/*
 * Sort orders for the station list, each with a German display label.
 */
package de.norraro.app.data

enum class StationSort(val label: String) {
    DISTANCE("Nächste"),
    PRICE("Günstigste"),
}
