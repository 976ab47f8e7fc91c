/*
 * Wraps content in a Material 3 theme whose color scheme follows the system's dark-mode setting,
 * choosing between two fixed palettes. Color roles not set in either palette keep the defaults
 * that lightColorScheme and darkColorScheme supply.
 */
package de.norraro.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Feste Farbschemata für helles und dunkles Design (kein Material You).
 */
private val LightColors =
    lightColorScheme(
        primary = Color(0xFF006C49),
        onPrimary = Color.White,
        primaryContainer = Color(0xFF8CF8C5),
        onPrimaryContainer = Color(0xFF002116),
        secondary = Color(0xFF4D6357),
        secondaryContainer = Color(0xFFD0E8D9),
        tertiary = Color(0xFF3E6374),
        background = Color(0xFFF6F8F5),
        surface = Color(0xFFF6F8F5),
        error = Color(0xFFBA1A1A),
        surfaceContainer = Color(0xFFEAEEEA),
        surfaceContainerLow = Color(0xFFF0F3EF),
        surfaceContainerLowest = Color.White,
    )

/**
 * Same roles as the light palette, with tones inverted for dark mode. For example,
 * onPrimaryContainer here reuses the light primaryContainer value 0xFF8CF8C5. As in the light
 * palette, background and surface share one value.
 */
private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF70DBAA),
        onPrimary = Color(0xFF003826),
        primaryContainer = Color(0xFF005138),
        onPrimaryContainer = Color(0xFF8CF8C5),
        secondary = Color(0xFFB4CCBD),
        secondaryContainer = Color(0xFF354B3F),
        tertiary = Color(0xFFA6CDDF),
        background = Color(0xFF101512),
        surface = Color(0xFF101512),
        error = Color(0xFFFFB4AB),
        surfaceContainer = Color(0xFF1C211E),
        surfaceContainerLow = Color(0xFF181D1A),
        surfaceContainerLowest = Color(0xFF0B0F0D),
    )

/**
 * isSystemInDarkTheme is read during composition, so a change to the system setting recomposes
 * this theme and switches palettes.
 */
@Composable
fun NorraRoTheme(content: @Composable () -> Unit) {
    // Eigene Farbschemata (keine dynamischen Material-You-Paletten), je nach System-Design hell oder dunkel.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
