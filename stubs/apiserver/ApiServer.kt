// Stand-in for the app's API server, which is not part of this project: on loopback, it answers
// GET /nearby with the places of a data file (stubs/apiserver/places.csv) nearest the asked
// location first, and POST /push/register by recording the registration.
package apiserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ApiServer(placesFile: File) {

    private class Place(val fields: Map<String, Any>, val latitude: Double, val longitude: Double)

    private val places = placesFile.readLines().drop(1).filter { it.isNotBlank() }.map { line ->
        val f = line.split(",")
        Place(mapOf("id" to f[0].toInt(), "cityName" to f[1], "data" to f[4].toInt(),
            "temperature" to f[5].toInt(), "advisoryCode" to f[6].toInt()), f[2].toDouble(), f[3].toDouble())
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The city id registered for each push token. */
    val registrations = ConcurrentHashMap<String, Int>()

    val url get() = "http://${server.address.hostString}:${server.address.port}/"

    fun start(): ApiServer {
        server.createContext("/") { exchange ->
            val (status, answer) = try {
                when (exchange.requestMethod + " " + exchange.requestURI.path) {
                    "GET /nearby" -> 200 to nearby(exchange.requestURI.rawQuery.orEmpty())
                    "POST /push/register" -> 200 to register(exchange.requestBody.reader().readText())
                    else -> 404 to mapOf("error" to "not found")
                }
            } catch (e: RuntimeException) {
                400 to mapOf("error" to e.toString())
            }
            val bytes = json.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun nearby(query: String): Map<String, Any> {
        val params = query.split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val latitude = params.getValue("latitude").toDouble()
        val longitude = params.getValue("longitude").toDouble()
        val nearest = places.sortedBy { distance(latitude, longitude, it) }.take(NEARBY_COUNT)
        return mapOf("nearbyCities" to nearest.map { it.fields })
    }

    private fun register(body: String): Map<String, Any> {
        val payload = json.fromJson(body) as Map<*, *>
        val token = payload["token"] as String
        val known = registrations.put(token, (payload["cityId"] as Number).toInt()) != null
        return mapOf("result" to if (known) "updated" else "registered")
    }

    /** The great-circle angle between the location and the place. */
    private fun distance(latitude: Double, longitude: Double, place: Place): Double {
        val dLatitude = Math.toRadians(place.latitude - latitude)
        val dLongitude = Math.toRadians(place.longitude - longitude)
        val a = sin(dLatitude / 2).pow(2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(place.latitude)) * sin(dLongitude / 2).pow(2)
        return 2 * asin(sqrt(a))
    }

    companion object {
        private const val NEARBY_COUNT = 5
    }
}
