/*
 * Stand-in for the app's price service and its usage statistics service, which can't be had here:
 * a small HTTP server at the host and port of the setting norraro.api.base.url (127.0.0.1). It
 * answers POST /v1/stations/nearby with the stations of stubs/stations.json within the asked
 * radius, and records each POST /v1/analytics/app-open report for in-process callers to read.
 */
package de.norraro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StandInServer {
    private val stations = JSONArray(File("stubs/stations.json").readText())
    private var server: HttpServer? = null

    /** The radius of each price request, in the order they came. */
    val radii = CopyOnWriteArrayList<Int>()

    /** Each app-open report as installation id to app version. */
    val appOpens = CopyOnWriteArrayList<Pair<String, String>>()

    @Synchronized
    fun start() {
        if (server != null) return
        val url = URL(System.getProperty("norraro.api.base.url"))
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/v1/stations/nearby") { it.reply(::nearby) }
            createContext("/v1/analytics/app-open") { it.reply(::appOpen) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun nearby(request: JSONObject): JSONObject {
        val radius = request.getInt("radius")
        radii += radius
        val found = JSONArray()
        for (index in 0 until stations.length()) {
            val station = JSONObject(stations.getJSONObject(index).toString())
            val dist = distanceKm(request.getDouble("lat"), request.getDouble("lng"), station.getDouble("lat"), station.getDouble("lng"))
            if (dist <= radius) found.put(station.put("dist", dist))
        }
        return JSONObject().put("ok", true).put("stations", found)
    }

    private fun appOpen(request: JSONObject): JSONObject {
        val installationId = request.optString("installationId")
        if (installationId.isEmpty()) throw JSONException("installationId fehlt.")
        appOpens += installationId to request.optString("appVersion")
        return JSONObject().put("ok", true)
    }

    /** Great-circle distance on a sphere of the earth's mean radius. */
    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun HttpExchange.reply(handle: (JSONObject) -> JSONObject) {
        val (status, answer) = try {
            200 to handle(JSONObject(requestBody.reader().readText()))
        } catch (e: JSONException) {
            400 to JSONObject().put("ok", false).put("message", "Ungültige Anfrage: ${e.message}")
        }
        val bytes = answer.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
