package de.norraro.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test): opens MainActivity as a user would, with the stand-in server, the
 * permission granted and the location -Dnorraro.lat/-Dnorraro.lng, then prints the screen's text
 * and writes target/norraro.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NorraRoStart : ScreenTest() {
    @Test fun start() {
        launch(lat = System.getProperty("norraro.lat", "52.52").toDouble(), lng = System.getProperty("norraro.lng", "13.405").toDouble())
        runCatching { waitForText("Zuletzt aktualisiert") }
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        File("target/norraro.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
