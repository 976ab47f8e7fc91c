package de.norraro.app

import de.norraro.app.data.FuelApiException

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Minimum gap between price requests, one minute.
 */
private const val MIN_REQUEST_INTERVAL_MS = 60_000L

/**
 * FuelApiException keeps its own message; only when that message is null does the generic outage
 * text apply. Unlisted errors get the retry text.
 */
internal fun Throwable.toGermanUserMessage(): String = when (this) {
    is FuelApiException -> message ?: "Der Preisservice ist momentan nicht verfügbar."
    is UnknownHostException, is ConnectException -> "Keine Verbindung zum Preisservice. Bitte prüfe deine Internetverbindung."
    is SocketTimeoutException -> "Der Preisservice antwortet gerade zu langsam. Bitte versuche es gleich noch einmal."
    is SSLException -> "Die sichere Verbindung zum Preisservice konnte nicht hergestellt werden."
    else -> "Die Preise konnten nicht geladen werden. Bitte versuche es erneut."
}
