package de.norraro.app

import de.norraro.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test

class NearbyStationsTest : ScreenTest() {
    @Test fun listsTheStationsWithinTheRadius() {
        open()
        for (text in listOf("Aral Alexanderplatz", "Karl-Marx-Allee 1, 10178 Berlin", "0,9 km · geöffnet", "ab 1,659 €")) {
            assertEquals(text, 1, shown(text))
        }
        assertEquals(0, shown("Esso Tempelhof"))
    }

    @Test fun withoutPermissionOffersToAskAgain() {
        launch(grant = false)
        waitForText("Ohne Standortfreigabe")
        assertEquals(1, shown("Erneut fragen"))
        assertEquals(emptyList<Int>(), StandInServer.radii)
    }

    @Test fun withoutLocationProviderSaysSo() {
        launch(lat = null)
        waitForText("Kein Standort verfügbar")
    }
}
