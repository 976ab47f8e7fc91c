package de.norraro.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.norraro.stubs.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity on the tests' phone (permission, simulated location), with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    val application: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        StandInServer.start()
        StandInServer.radii.clear()
        StandInServer.appOpens.clear()
    }

    @After fun restartServer() = StandInServer.start()

    fun launch(grant: Boolean = true, lat: Double? = 52.52, lng: Double = 13.405): ActivityScenario<MainActivity> {
        if (grant) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(application.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        if (lat != null) {
            manager.simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat
                    longitude = lng
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Launches and waits until the screen shows [loaded]. */
    fun open(lat: Double = 52.52, loaded: String = "Zuletzt aktualisiert") = launch(lat = lat).also { waitForText(loaded) }

    fun waitForText(text: String) = compose.waitUntil(5_000) { shown(text) > 0 }
    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun tap(text: String) = compose.onNodeWithText(text).performClick()
}
