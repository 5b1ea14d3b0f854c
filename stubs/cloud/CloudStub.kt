/*
 * Stand-in for the vehicle cloud: a small working replacement on 127.0.0.1 serving a fleet file.
 * It keeps and prints each command it accepts, as "vehicleId/code".
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves /vehicles/ on a local port, and every request must carry the fleet's apiKey or gets 401.
 * GET /vehicles/{plate} returns that vehicle's JSON, and POST
 * /vehicles/{vehicleId}/commands/{code} records a code listed for that vehicle; other requests get
 * 404.
 */
class CloudStub(fleetFile: File, port: Int = 0) {
    private val fleet = JSONObject(fleetFile.readText())
    private val vehicles = fleet.getJSONArray("vehicles").let { all -> List(all.length()) { all.getJSONObject(it) } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val accepted = CopyOnWriteArrayList<String>()
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/vehicles/") { exchange ->
            val path = exchange.requestURI.path.split("/").drop(2)
            val (status, body) = answer(exchange.requestMethod, path, exchange.requestHeaders.getFirst("x-api-key"))
            exchange.sendResponseHeaders(status, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    private fun answer(method: String, path: List<String>, apiKey: String?): Pair<Int, String> {
        if (apiKey != fleet.getString("apiKey")) {
            return 401 to "Wrong API key"
        }
        val vehicle = vehicle(if (method == "GET") "plate" else "vehicleId", path[0])
        if (method == "GET" && path.size == 1) {
            return if (vehicle == null) 404 to "Unknown plate ${path[0]}" else 200 to "$vehicle"
        }
        val commands = vehicle?.getJSONArray("commands")
        if (method != "POST" || path.size != 3 || path[1] != "commands" || commands == null) {
            return 404 to "Unknown vehicle ${path[0]}"
        }
        if ((0 until commands.length()).none { commands.getJSONObject(it).optString("code") == path[2] }) {
            return 404 to "Unknown command ${path[2]}"
        }
        accepted += "${path[0]}/${path[2]}"
        println("cloud: vehicle ${path[0]} accepted ${path[2]}")
        return 200 to "OK"
    }

    /** The fleet's vehicle whose vehicleData has this value under this key. */
    fun vehicle(key: String, value: String) = vehicles.find { "${it.getJSONObject("vehicleData").get(key)}" == value }

    fun stop() = server.stop(0)
}
