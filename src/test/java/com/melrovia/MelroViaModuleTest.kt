/*
 * One test a job, through the module as MelroViaPackage creates it, with the error paths the jobs
 * rest on.
 */
package com.melrovia

import android.bluetooth.BluetoothAdapter
import com.facebook.react.bridge.WritableNativeMap
import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.api.SJSdkBleStatus
import net.solritia.sjkeylesssdk.lib.utils.SJAppState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelroViaModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and cloud, and
     * close resets the SDK state they share.
     */
    private val host = Host()
    /**
     * The expected text of the resolved session map: keys in insertion order, and vehicle 7 with
     * its three commands in the fleet file's order.
     */
    private val session = "{vehicleID=7, vehiclePlate=AB123CD, commandsAvailable=[{type=unlock, channel=ble}, " +
        "{type=lock, channel=ble}, {type=lock, channel=server}]}"
    private val success = "{isSuccess=true, code=0, error=null}"

    @After
    fun close() = host.close()

    /**
     * A rejection becomes its message; a resolved null becomes "null".
     */
    private fun call(name: String, vararg args: Any?) = host.call(name, *args).let { if (it is Throwable) it.message else "$it" }

    private fun send(type: String, channel: String = "ble") =
        call("sendCommand", WritableNativeMap().apply { putString("type", type); putString("channel", channel) })

    /**
     * The defaults are the fleet file's plate and key.
     */
    private fun authorize(plate: String = "AB123CD", key: String = "fleet-demo-key") = call("authorize", plate, key)

    @Test
    fun startGivesTheModuleAndInitialisesTheSdk() {
        assertEquals("MelroVia", host.module.getName())
        // The SDK's context must be this same application object, not reactContext.
        assertSame(host.app, SJKeylessSdkApi.appContext)
    }

    @Test
    fun authorizeResolvesTheSessionAndRejectsWrongKeyOrPlate() {
        // The key is checked before the plate, so the 401 comes first.
        assertEquals("Cloud answered 401: Wrong API key", authorize(key = "wrong"))
        assertEquals("Cloud answered 404: Unknown plate ZZ1", authorize("ZZ1"))
        assertEquals(session, authorize())
    }

    @Test
    fun sessionInfoGivesTheStoredSessionOrNull() {
        // Nothing is stored before authorize, so the promise resolves null.
        assertEquals("null", call("sessionInfo"))
        authorize()
        assertEquals(session, call("sessionInfo"))
    }

    @Test
    fun serverCommandReachesTheCloudAndARefusalRejects() {
        authorize()
        assertEquals(success, send("lock", "server"))
        // The cloud records the vehicleId and the command code it accepted.
        assertEquals(listOf("7/LOCK"), host.cloud.accepted)
        SJAppState.shared.apiKey = "revoked"
        // A refusal still resolves, with isSuccess false, the HTTP status as code and the body as
        // error.
        assertEquals("{isSuccess=false, code=401, error=Wrong API key}", send("lock", "server"))
    }

    @Test
    fun bleCommandWritesItsPayloadToTheCarOverOneConnection() {
        val car = host.car("AB123CD")!!
        host.grant()
        authorize()
        // Permissions alone are not enough; the command is refused before any connection opens,
        // which keeps the later connection count at one.
        assertEquals("{isSuccess=false, code=1, error=BluetoothOff}", send("unlock"))
        host.turnBluetoothOn()
        assertEquals(success, send("unlock"))
        assertEquals(success, send("lock"))
        // The lock command's payload from the fleet file, written after unlock's payload.
        assertArrayEquals(byteArrayOf(2), car.lastWritten)
        // The second command reuses the open connection.
        assertEquals(1, car.connections.size)
    }

    @Test
    fun sendCommandRejectsWithoutSessionOrCommandOrForUnknownValues() {
        // Before authorize, there is no stored session.
        assertEquals("{isSuccess=false, code=2, error=NoStoredSession}", send("lock"))
        authorize()
        // The session lists no unlock over the server channel.
        assertEquals("{isSuccess=false, code=3, error=NoCommand}", send("unlock", "server"))
        // Unknown wire values reject with fromValue's message.
        assertEquals("Unknown SJCommandType 'open'", send("open"))
        assertEquals("Unknown SJCommandChannel ''", send("lock", ""))
    }

    @Test
    fun requestBleEnableStartsTheRequestFromTheActivity() {
        call("requestBleEnable", 42)
        // The shadow records the Intent the module started through the current activity.
        val request = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(42, request.requestCode)
        // With no current activity, requestBleEnable rejects instead of starting anything.
        host.reactContext.onHostResume(null)
        assertEquals("Activity Not Available", call("requestBleEnable", 42))
    }

    @Test
    fun permissionsNeededListsTheBluetoothPermissions() {
        // This order is the API 31+ list, the Android level these tests run at.
        assertEquals("[android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]", call("permissionsNeeded"))
    }

    @Test
    fun clearDropsSessionAndKeyAndClosesTheConnection() {
        val car = host.car("AB123CD")!!
        host.grant()
        host.turnBluetoothOn()
        authorize()
        send("unlock")
        call("clear")
        assertEquals("null", call("sessionInfo"))
        assertEquals(null, SJAppState.shared.apiKey)
        // The unlock command opened exactly one connection, and clear must have closed it.
        assertTrue(shadowOf(car.connections.single()).isClosed)
    }

    @Test
    fun debugModeResolvesTrue() = assertEquals("true", call("debugMode", true))

    @Test
    fun bleStatusGivesTheFirstUnmetCondition() {
        // The checks run in a fixed order: authorization, then permissions, then Bluetooth on, so
        // each step exposes the next unmet one.
        assertEquals(SJSdkBleStatus.NotAuthorized, SJKeylessSdkApi.bleStatus())
        authorize()
        assertEquals(SJSdkBleStatus.PermissionsNotGranted, SJKeylessSdkApi.bleStatus())
        host.grant()
        assertEquals(SJSdkBleStatus.BluetoothOff, SJKeylessSdkApi.bleStatus())
        host.turnBluetoothOn()
        assertEquals(SJSdkBleStatus.Ready, SJKeylessSdkApi.bleStatus())
    }
}
