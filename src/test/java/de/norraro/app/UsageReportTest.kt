package de.norraro.app

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.norraro.stubs.StandInServer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageReportTest : ScreenTest() {
    @Test fun firstStartOfTheDayReportsOnce() {
        val first = open()
        compose.waitUntil { StandInServer.appOpens.size == 1 }
        first.close()
        val (installationId, version) = StandInServer.appOpens.single()
        UUID.fromString(installationId)
        assertEquals("1.3.0", version)
        open()
        assertEquals(1, StandInServer.appOpens.size)
        val preferences = application.getSharedPreferences("norraro_preferences", Context.MODE_PRIVATE)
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
