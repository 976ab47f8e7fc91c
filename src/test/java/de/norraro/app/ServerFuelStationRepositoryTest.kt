package de.norraro.app

import com.sun.net.httpserver.HttpServer
import de.norraro.app.data.ServerFuelStationRepository
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerFuelStationRepositoryTest {
    private var status = 200
    private var body = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/stations/nearby") { exchange ->
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val repository = ServerFuelStationRepository("http://127.0.0.1:${server.address.port}")

    @After fun stop() = server.stop(0)

    private fun answer(status: Int, body: String) = runCatching {
        this.status = status
        this.body = body
        runBlocking { repository.nearbyStations(52.52, 13.405, 10) }
    }

    @Test fun readsStationsAndRaisesTheServiceErrors() {
        val station = answer(200, """{"ok": true, "stations": [{"id": "a", "brand": null, "postCode": "10115", "place": "Berlin", "e5": 1.7, "e10": "n/a"}]}""").getOrThrow().single()
        assertEquals(listOf(1.7, null, null, "", "10115", "Berlin"), listOf(station.e5, station.e10, station.diesel, station.brand, station.postCode, station.place))
        assertEquals("Wartung", answer(503, """{"ok": false, "message": "Wartung"}""").exceptionOrNull()?.message)
        assertEquals("Der Preisservice ist momentan nicht verfügbar.", answer(200, "{}").exceptionOrNull()?.message)
        assertEquals("Der Server hat eine ungültige Antwort gesendet.", answer(200, "<html>").exceptionOrNull()?.message)
    }
}
