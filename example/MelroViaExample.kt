/*
 * The README's example: the host app and its user under Robolectric. Settings: -Dplate, -DapiKey, -Dfleet.
 */
package com.melrovia

import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.api.SJCommandChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MelroViaExample {
    @Test
    fun run() {
        val plate = System.getProperty("plate", "AB123CD")
        val host = Host(File(System.getProperty("fleet", "stubs/cloud/fleet.json")))
        val car = host.car(plate)
        // js prints each call with how its promise settled; Host.call hands back a rejection as
        // the Throwable itself, so the type check tells a rejection from a resolved value.
        fun js(name: String, vararg args: Any?) = host.call(name, *args).also {
            println("$name(${args.joinToString()}) -> " + if (it is Throwable) "rejected: ${it.message}" else "resolved: $it")
        }
        js("permissionsNeeded")
        // Bluetooth commands need bleStatus Ready, which needs the permissions granted and
        // Bluetooth on, so these steps must come before the sendCommand loop.
        host.grant()
        js("requestBleEnable", 1)
        host.turnBluetoothOn()
        println("the user accepts: Bluetooth is on")
        js("authorize", plate, System.getProperty("apiKey", "fleet-demo-key"))
        js("sessionInfo")
        // The loop runs over the session that authorize stored in the SDK, one sendCommand per
        // listed command.
        SJKeylessSdkApi.sessionInfo()?.commandsAvailable?.forEach {
            js("sendCommand", SJReactMapper.command(it))
            // Each written byte prints as two lowercase hex digits, so a payload of byte 2 prints
            // "02"; car is null when the plate's deviceData has no address, and then this prints
            // null.
            if (it.channel == SJCommandChannel.Ble) println("car received: ${car?.lastWritten?.joinToString("") { "%02x".format(it) }}")
        }
        js("debugMode", true)
        js("clear")
        // After clear, sessionInfo resolves null, as the module test also checks.
        js("sessionInfo")
        host.cloud.stop()
    }
}
