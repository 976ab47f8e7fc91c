package de.norraro.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import de.norraro.stubs.StandInServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NearbyStationsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun server() {
        StandInServer.start()
    }

    @Test fun listsTheStationsWithinTheRadius() {
        Phone.launch()
        compose.waitForText("Aral Alexanderplatz")
        compose.onNodeWithText("Karl-Marx-Allee 1, 10178 Berlin").assertExists()
        compose.onNodeWithText("0,9 km · geöffnet").assertExists()
        compose.onNodeWithText("ab 1,659 €").assertExists()
        compose.onNodeWithText("Zuletzt aktualisiert", substring = true).assertExists()
        compose.onAllNodesWithText("Esso Tempelhof").assertCountEquals(0)
    }

    @Test fun withoutPermissionOffersToAskAgain() {
        Phone.launch(grant = false)
        compose.waitForText("Ohne Standortfreigabe")
        compose.onNodeWithText("Erneut fragen").assertExists()
        assert(StandInServer.radii.isEmpty())
    }

    @Test fun withoutLocationProviderSaysSo() {
        Phone.launch(lat = null)
        compose.waitForText("Kein Standort verfügbar")
    }
}
