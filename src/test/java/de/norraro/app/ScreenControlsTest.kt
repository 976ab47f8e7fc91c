package de.norraro.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import de.norraro.stubs.StandInServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreenControlsTest : ScreenTest() {
    private fun texts(prefix: String) = compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }.filter { it.startsWith(prefix) }
    private fun oneMinuteLater() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))

    @Test fun refreshWithinAMinuteIsQueuedAndRunsByItself() {
        open()
        tap("Aktualisieren")
        waitForText("Die neue Suche ist vorgemerkt")
        compose.onNodeWithText("Aktualisieren").assertIsNotEnabled()
        assertEquals(1, shown("Aral Alexanderplatz"))
        assertEquals(1, StandInServer.radii.size)
        oneMinuteLater()
        compose.waitUntil { StandInServer.radii.size == 2 && shown("vorgemerkt") == 0 }
    }

    @Test fun fuelFilterChangesStationsAndPricesAndIsKept() {
        val first = open()
        tap("Diesel")
        assertEquals(listOf("Diesel 1,659 €", "Diesel 1,689 €", "Diesel 1,599 €", "Diesel 1,619 €"), texts("Diesel 1,"))
        assertEquals(0, shown("Jet Kreuzberg"))
        first.close()
        open()
        assertEquals(4, texts("Diesel 1,").size)
    }

    @Test fun priceSortListsCheapestFirst() {
        open()
        tap("Diesel")
        tap("Günstigste")
        assertEquals(listOf("Diesel 1,599 €", "Diesel 1,619 €", "Diesel 1,659 €", "Diesel 1,689 €"), texts("Diesel 1,"))
    }

    @Test fun openOnlyHidesClosedStations() {
        open()
        tap("Nur geöffnete")
        assertEquals(0, shown("geschlossen"))
        assertEquals(4, shown("km · geöffnet"))
    }

    @Test fun favoritesAreMarkedKeptAndFiltered() {
        val first = open()
        compose.onAllNodesWithText("☆ Merken")[0].performClick()
        first.close()
        open()
        tap("Nur Favoriten")
        assertEquals(listOf("★ Favorit"), texts("★") + texts("☆"))
        tap("★ Favorit")
        compose.onAllNodesWithText("Merken", substring = true).assertCountEquals(0)
        tap("Nur Favoriten")
        assertEquals(5, shown("☆ Merken"))
    }

    @Test fun radiusChangeIsQueuedThenReloads() {
        open()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        waitForText("Die Liste gilt noch für 10 km.")
        oneMinuteLater()
        compose.waitUntil { shown("Die Liste gilt") == 0 }
        assertEquals(listOf(10, 5), StandInServer.radii)
        assertEquals(listOf(1, 0), listOf(shown("Total Moabit"), shown("Freie Tankstelle Pankow")))
    }

    @Test fun cheapestOfferNamesStationAndFuel() {
        open()
        assertEquals(1, shown("Günstigstes Angebot: Freie Tankstelle Pankow, Diesel 1,619 €"))
        tap("Super E5")
        assertEquals(1, shown("Günstigstes Angebot: Jet Kreuzberg, Super E5 1,749 €"))
    }

    @Test fun messagesAreShownAndDismissed() {
        open(lat = 48.0)
        tap("In diesem Umkreis wurden keine Tankstellen gefunden.")
        tap("Schließen")
        StandInServer.stop()
        tap("Aktualisieren")
        oneMinuteLater()
        waitForText("Keine Verbindung zum Preisservice")
        tap("Schließen")
        assertEquals(0, shown("Keine Verbindung"))
    }
}
