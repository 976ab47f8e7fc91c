package de.norraro.app

import de.norraro.app.data.FuelFilter
import de.norraro.app.data.FuelStation
import de.norraro.app.data.StationSort
import de.norraro.app.data.findCheapestOffer
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    private fun station(id: String, distanceKm: Double, isOpen: Boolean, e5: Double?) =
        FuelStation(id, id, "", "", "", "", "", 0.0, 0.0, distanceKm, isOpen, e5, null, null)

    @Test fun cheapestFallsBackToClosedStationsWhenNoneIsOpen() {
        val stations = listOf(station("a", 1.0, false, 1.8), station("b", 2.0, false, 1.7))
        assertEquals("b", findCheapestOffer(stations, FuelFilter.E5)?.station?.id)
    }

    @Test fun priceSortBreaksTiesByDistance() {
        val stations = listOf(station("far", 5.0, true, 1.7), station("near", 1.0, true, 1.7), station("cheap", 9.0, true, 1.6))
        val sorted = MainUiState(stations = stations, filter = FuelFilter.E5, sort = StationSort.PRICE).visibleStations
        assertEquals(listOf("cheap", "near", "far"), sorted.map { it.id })
    }
}
