/*
 * Converts keyless SDK values into React Native bridge maps and back, so the bridge module can
 * settle promises with plain JS objects and turn JS command objects into SDK commands. sessionInfo
 * builds each available command with command(), so the "type" and "channel" keys it writes are the
 * same keys parseCommand reads back.
 */
package com.melrovia

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import net.solritia.sjkeylesssdk.api.SJApiCommand
import net.solritia.sjkeylesssdk.api.SJCommandChannel
import net.solritia.sjkeylesssdk.api.SJCommandType
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.api.SJSessionInfo

object SJReactMapper {
    fun sessionInfo(session: SJSessionInfo): ReadableMap =
        WritableNativeMap().apply {
            putInt("vehicleID", session.vehicleID)
            putString("vehiclePlate", session.vehiclePlate)
            // Each available command becomes its own map inside this array, in the shape that
            // parseCommand accepts when JS sends it back.
            putArray("commandsAvailable", WritableNativeArray().apply {
                session.commandsAvailable.forEach {
                    pushMap(command(it))
                }
            })
        }

    fun command(command: SJApiCommand): ReadableMap =
        WritableNativeMap().apply {
            putString("type", command.type.value)
            putString("channel", command.channel.value)
        }

    fun sjResult(result: SJResult): ReadableMap {
        Log.d("SJ ReactNative", "$result")
        return WritableNativeMap().apply {
            putBoolean("isSuccess", result.isSuccess)
            // Only array data is copied, and each element is stringified with toString; with any
            // other data type the "data" key is left out of the map.
            if (result.data is Array<*>) {
                putArray("data", WritableNativeArray().apply {
                    result.data.forEach {
                        pushString(it.toString())
                    }
                })
            }
            putInt("code", result.code)
            putString("error", result.error)
        }
    }

    /**
     * A missing "type" or "channel" key is passed on as an empty string, and fromValue decides how
     * that value is resolved.
     */
    fun parseCommand(data: ReadableMap): SJApiCommand =
        SJApiCommand(
            type = SJCommandType.fromValue(
                data.getString("type") ?: "",
            ),
            channel = SJCommandChannel.fromValue(
                data.getString("channel") ?: "",
            ),
        )
}
