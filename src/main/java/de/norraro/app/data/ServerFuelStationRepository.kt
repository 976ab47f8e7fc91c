/*
 * Fetches nearby fuel stations from an HTTP JSON service on the IO dispatcher. It posts latitude,
 * longitude and radius as a JSON body, reads the reply, parses it and maps its stations array into
 * FuelStation values. An unparseable body, a non-2xx status or an "ok" flag that is not true
 * raises FuelApiException, using the server's message or a German fallback text. Prices go through
 * priceOrNull, so a missing or non-numeric price becomes null rather than zero.
 */
package de.norraro.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerFuelStationRepository(
    private val baseUrl: String = "https://api.fuelservice.example",
) : FuelStationRepository {
    override suspend fun nearbyStations(latitude: Double, longitude: Double, radiusKm: Int): List<FuelStation> = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/v1/stations/nearby")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 15_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "NorraRoDE/1.0")
        }
        try {
            val payload = JSONObject()
                .put("lat", latitude)
                .put("lng", longitude)
                .put("radius", radiusKm)
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which may be null; the empty string that
            // results fails to parse and so becomes the invalid-response exception.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            val json = runCatching { JSONObject(body) }.getOrElse {
                throw FuelApiException("Der Server hat eine ungültige Antwort gesendet.")
            }
            // A 2xx reply still counts as failure unless the body carries "ok": true.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                throw FuelApiException(json.optString("message", "Der Preisservice ist momentan nicht verfügbar."))
            }

            // A reply without a stations array yields an empty list, not an error.
            val stations = json.optJSONArray("stations") ?: return@withContext emptyList()
            (0 until stations.length()).map { index ->
                val entry = stations.getJSONObject(index)
                FuelStation(
                    id = entry.optString("id"),
                    name = entry.optString("name", "Tankstelle"),
                    brand = entry.optString("brand").takeUnless { it.equals("null", ignoreCase = true) }.orEmpty(),
                    street = entry.optString("street"),
                    houseNumber = entry.optString("houseNumber"),
                    postCode = entry.optString("postCode"),
                    place = entry.optString("place"),
                    latitude = entry.optDouble("lat", 0.0),
                    longitude = entry.optDouble("lng", 0.0),
                    distanceKm = entry.optDouble("dist", 0.0),
                    isOpen = entry.optBoolean("isOpen", false),
                    e5 = entry.priceOrNull("e5"),
                    e10 = entry.priceOrNull("e10"),
                    diesel = entry.priceOrNull("diesel"),
                )
            }
        } finally {
            // Runs after a successful read and after any exception thrown above.
            connection.disconnect()
        }
    }

    /**
     * Yields null unless the value is a JSON number: a price of 1.799 gives 1.799, while the
     * string "1.799" or null gives null.
     */
    private fun JSONObject.priceOrNull(key: String): Double? =
        if (!has(key) || isNull(key) || get(key) !is Number) null else getDouble(key)
}
