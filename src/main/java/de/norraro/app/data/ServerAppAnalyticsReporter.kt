/*
 * Sends an app-open event as a JSON POST on the IO dispatcher, with the installation id and
 * version in the body and the version also in the User-Agent. A status outside 200–299 raises
 * FuelApiException after the response body has been read. The connection is disconnected in every
 * case, including when an exception is thrown.
 */
package de.norraro.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerAppAnalyticsReporter(
    private val baseUrl: String = "https://api.fuelapp.example"
) : AppAnalyticsReporter {

    override suspend fun reportAppOpen(
        installationId: String,
        appVersion: String
    ) = withContext(Dispatchers.IO) {
        val connection = (URL("$baseUrl/v1/analytics/app-open").openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 6_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "NorraRoDE/$appVersion")
        }

        try {
            val body = JSONObject()
                .put("installationId", installationId)
                .put("appVersion", appVersion)
                .toString()
                .toByteArray(Charsets.UTF_8)

            // The body has to be written before responseCode is read, because reading the status
            // sends the request.
            connection.outputStream.use { output ->
                output.write(body)
            }

            val statusCode = connection.responseCode
            // A non-2xx body comes from errorStream, which can be null, hence the safe call below;
            // the bytes are read and discarded.
            val responseStream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            responseStream?.use { stream ->
                stream.readBytes()
            }

            if (statusCode !in 200..299) {
                throw FuelApiException(
                    "Die anonyme Nutzungsstatistik konnte nicht gesendet werden."
                )
            }
        } finally {
            connection.disconnect()
        }
    }
}
