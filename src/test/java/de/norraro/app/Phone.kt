package de.norraro.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The phone of the tests: location permission, a simulated location, and MainActivity. */
object Phone {
    val application: Application get() = ApplicationProvider.getApplicationContext()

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
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
