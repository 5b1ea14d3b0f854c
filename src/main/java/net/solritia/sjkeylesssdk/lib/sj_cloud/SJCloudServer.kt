/*
 * The client of the vehicle cloud at SJAppState.shared.baseUrl. Each request runs on a thread of
 * its own, which calls the callbacks.
 */
package net.solritia.sjkeylesssdk.lib.sj_cloud

import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession
import net.solritia.sjkeylesssdk.lib.utils.SJAppState
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object SJCloudServer {
    /**
     * The plate is form-encoded, so "A/B" becomes "A%2FB" and stays a single path segment.
     */
    fun requestForVehicle(plate: String, onSuccess: (SJVehicleSession) -> Unit, onFail: (Throwable) -> Unit) =
        request("GET", "vehicles/${URLEncoder.encode(plate, "UTF-8")}", { status, body ->
            if (status != 200) {
                // Any non-200 throws, and request's catch passes that to onFail; the promise
                // message then reads, for example, "Cloud answered 401: Wrong API key".
                throw Exception("Cloud answered $status: $body")
            }
            val session = SJVehicleSession.fromJson(JSONObject(body))
            // Stored before onSuccess runs, so whatever onSuccess triggers already finds the
            // session; a parse failure above leaves the earlier session in place.
            SJAppState.shared.vehicleSession = session
            onSuccess(session)
        }, onFail)

    /**
     * Every outcome becomes an SJResult: 200 is success, another status keeps its HTTP code and
     * body (401 and "Wrong API key"), and an exception gives code 1 with its text.
     */
    fun deviceCommand(vehicleId: Int, code: String, onResult: (SJResult) -> Unit) =
        request("POST", "vehicles/$vehicleId/commands/$code", { status, body ->
            onResult(if (status == 200) SJResult(true) else SJResult(false, code = status, error = body))
        }, { onResult(SJResult(false, code = SJError.SJException.code, error = "$it")) })

    // What onAnswer throws goes to onError.
    private fun request(method: String, path: String, onAnswer: (Int, String) -> Unit, onError: (Throwable) -> Unit) {
        // The URL and key are read on the caller's thread, so a later change to apiKey does not
        // reach a request already started, and a malformed baseUrl throws to the caller, not to
        // onError.
        val url = URL("${SJAppState.shared.baseUrl}/$path")
        val apiKey = SJAppState.shared.apiKey
        thread {
            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("x-api-key", apiKey)
                // Reading responseCode sends the request.
                val status = connection.responseCode
                // HttpURLConnection's inputStream throws for 4xx and 5xx, so the error stream
                // carries those bodies; when it is null the body is "".
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                onAnswer(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            } catch (error: Exception) {
                onError(error)
            }
        }
    }
}
