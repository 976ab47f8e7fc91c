package de.norraro.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import de.norraro.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test): opens MainActivity as a user would, with the stand-in server, the
 * permission granted and the location -Dnorraro.lat/-Dnorraro.lng, then prints the screen's text
 * and writes target/norraro.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NorraRoStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandInServer.start()
        Phone.launch(lat = System.getProperty("norraro.lat", "52.52").toDouble(), lng = System.getProperty("norraro.lng", "13.405").toDouble())
        runCatching { compose.waitForText("Zuletzt aktualisiert") }
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        File("target/norraro.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
