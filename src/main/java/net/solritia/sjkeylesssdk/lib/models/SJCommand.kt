/*
 * A session command: in JSON, one with "code" is a server command, one with a hex "payload" a
 * Bluetooth command.
 */
package net.solritia.sjkeylesssdk.lib.models

import net.solritia.sjkeylesssdk.api.SJCommandChannel
import net.solritia.sjkeylesssdk.api.SJCommandType
import org.json.JSONObject

abstract class SJCommand(val commandType: SJCommandType, val commandChannel: SJCommandChannel) {
    /**
     * Subclasses add their own key to this base, and fromJson relies on that key to rebuild the
     * right class.
     */
    open fun toJson(): JSONObject =
        JSONObject().put("type", commandType.value).put("channel", commandChannel.value)

    companion object {
        fun fromJson(json: JSONObject): SJCommand {
            val type = SJCommandType.fromValue(json.getString("type"))
            val channel = SJCommandChannel.fromValue(json.getString("channel"))
            // A "code" key makes a server command whatever the channel says; otherwise "payload"
            // is required, and getString throws JSONException when it is missing.
            return if (json.has("code")) {
                SJServerCommand(type, channel, json.getString("code"))
            } else {
                // Hex pairs become bytes: "0a02" splits into "0a" and "02" and gives 10 and 2;
                // "ff" gives 255, which toByte wraps to -1; a non-hex pair throws
                // NumberFormatException.
                SJBleCommand(type, channel, json.getString("payload").chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            }
        }
    }
}

class SJBleCommand(type: SJCommandType, channel: SJCommandChannel, val payload: ByteArray) :
    SJCommand(type, channel) {
    /**
     * The reverse of fromJson: byte -1 formats as "ff" and byte 10 as "0a", so lowercase hex
     * round-trips unchanged and "0A" comes back as "0a".
     */
    override fun toJson(): JSONObject =
        super.toJson().put("payload", payload.joinToString("") { "%02x".format(it) })
}

class SJServerCommand(type: SJCommandType, channel: SJCommandChannel, val code: String) :
    SJCommand(type, channel) {
    override fun toJson(): JSONObject = super.toJson().put("code", code)
}
