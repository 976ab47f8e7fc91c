package de.norraro.app

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.norraro.stubs.StandInServer
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageReportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun server() {
        StandInServer.start()
        StandInServer.appOpens.clear()
    }

    @After fun restartServer() = StandInServer.start()

    private fun open(loaded: String = "Zuletzt aktualisiert") = Phone.launch().also { compose.waitForText(loaded) }

    @Test fun firstStartOfTheDayReportsOnce() {
        open().close()
        compose.waitUntil { StandInServer.appOpens.size == 1 }
        val (installationId, version) = StandInServer.appOpens.single()
        UUID.fromString(installationId)
        assertEquals("1.3.0", version)
        open()
        assertEquals(1, StandInServer.appOpens.size)
        val preferences = Phone.application.getSharedPreferences("norraro_preferences", Context.MODE_PRIVATE)
        assertEquals(installationId, preferences.getString("analytics_installation_id", null))
    }

    @Test fun refusedReportIsRetriedAndTheSwitchStopsAndResumesIt() {
        StandInServer.stop()
        val first = open(loaded = "Keine Verbindung")
        StandInServer.start()
        compose.onNodeWithText("Anonyme Nutzungsstatistik").performClick()
        first.close()
        open()
        assertEquals(0, StandInServer.appOpens.size)
        compose.onNodeWithText("Anonyme Nutzungsstatistik").assertIsOff().performClick()
        compose.waitUntil { StandInServer.appOpens.size == 1 }
    }
}
