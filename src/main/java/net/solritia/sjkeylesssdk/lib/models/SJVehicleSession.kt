/*
 * The vehicle session, in the JSON that the cloud answers and SJAppState stores.
 */
package net.solritia.sjkeylesssdk.lib.models

import net.solritia.sjkeylesssdk.api.SJApiCommand
import net.solritia.sjkeylesssdk.api.SJSessionInfo
import org.json.JSONArray
import org.json.JSONObject

data class SJVehicleData(val vehicleId: Int, val plate: String)

class SJVehicleSession(
    val vehicleData: SJVehicleData,
    val deviceData: JSONObject,
    val commands: List<SJCommand>,
) {
    /**
     * Writes the same shape that fromJson reads, so a stored string turns back into an equal
     * session; deviceData stays raw JSON for SJBleDevice.detect.
     */
    fun toJson(): String =
        JSONObject()
            .put("vehicleData", JSONObject().put("vehicleId", vehicleData.vehicleId).put("plate", vehicleData.plate))
            .put("deviceData", deviceData)
            .put("commands", JSONArray(commands.map { it.toJson() }))
            .toString()

    /**
     * Callers get type and channel only, in the session's order; payloads and cloud codes stay
     * inside the SDK.
     */
    fun toApi(): SJSessionInfo =
        SJSessionInfo(vehicleData.vehicleId, vehicleData.plate, commands.map { SJApiCommand(it.commandType, it.commandChannel) })

    companion object {
        // A missing key or any bad command throws JSONException or IllegalArgumentException, and
        // the whole session fails to load.
        fun fromJson(json: JSONObject): SJVehicleSession {
            val vehicle = json.getJSONObject("vehicleData")
            val commands = json.getJSONArray("commands")
            return SJVehicleSession(
                SJVehicleData(vehicle.getInt("vehicleId"), vehicle.getString("plate")),
                json.getJSONObject("deviceData"),
                List(commands.length()) { SJCommand.fromJson(commands.getJSONObject(it)) },
            )
        }
    }
}
