/*
 * Singleton entry point of the keyless SDK. init stores the application context and sets up the
 * shared SJAppState, and authorize fetches a vehicle session from the cloud. sendCommand then
 * sends a requested command either over Bluetooth or through the cloud server, depending on how
 * the stored session defines that command. State lives in SJAppState.shared and in the lazily
 * created bleManager, so init must run first and authorize must succeed before commands can find a
 * session. clear tears down both the manager and the shared state.
 */
package net.solritia.sjkeylesssdk

import android.app.Activity
import android.content.Context
import android.util.Log
import net.solritia.sjkeylesssdk.api.SJApiCommand
import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.api.SJSdkBleStatus
import net.solritia.sjkeylesssdk.api.SJSessionInfo
import net.solritia.sjkeylesssdk.lib.ble.SJBleManager
import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice
import net.solritia.sjkeylesssdk.lib.models.SJBleCommand
import net.solritia.sjkeylesssdk.lib.models.SJCommand
import net.solritia.sjkeylesssdk.lib.models.SJServerCommand
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession
import net.solritia.sjkeylesssdk.lib.sj_cloud.SJCloudServer
import net.solritia.sjkeylesssdk.lib.utils.SJAppState
import net.solritia.sjkeylesssdk.lib.utils.SJBluetoothPermissions

object SJKeylessSdkApi {
    private var appContextPrivate: Context? = null
    /**
     * Throws until init has stored a context, so any code that reads appContext depends on init
     * having been called first.
     */
    val appContext: Context
        get() {
            val context = appContextPrivate
            if (context != null) {
                return context
            } else {
                throw Exception("SJKeylessSdkApi was not properly initialized or Context absent")
            }
        }

    private val permissions = SJBluetoothPermissions()
    /**
     * Created by the first BLE command and reused after that; only clear destroys it and drops the
     * reference.
     */
    var bleManager: SJBleManager? = null

    fun init(context: Context): SJResult {
        // Keeps the application context rather than the context passed in, so holding it does not
        // keep an Activity alive.
        appContextPrivate = context.applicationContext
        SJAppState.shared.initialize(context)
        return SJResult(true)
    }

    fun permissionsNeeded(): Array<String> {
        return permissions.permissionsNeeded
    }

    /**
     * The checks run in order and return the first unmet condition. For example, with no session
     * NotAuthorized is returned even if Bluetooth is off.
     */
    fun bleStatus(): SJSdkBleStatus {
        if (SJAppState.shared.vehicleSession == null) {
            return SJSdkBleStatus.NotAuthorized
        }
        if (!SJBluetoothPermissions.instance.isGranted) {
            return SJSdkBleStatus.PermissionsNotGranted
        }
        if (!SJBluetoothPermissions.instance.isEnabled) {
            return SJSdkBleStatus.BluetoothOff
        }
        return SJSdkBleStatus.Ready
    }

    fun authorize(
        vehiclePlate: String,
        apiKey: String,
        onCompletion: (sessionInfo: SJSessionInfo) -> Unit,
        onFail: (error: Throwable) -> Unit,
    ) {
        // The API key is written to shared state before the request is made, and it stays there
        // even if authorization fails.
        SJAppState.shared.apiKey = apiKey
        SJCloudServer.requestForVehicle(
            vehiclePlate,
            { vehicleSession -> onCompletion(vehicleSession.toApi()) },
            { error -> onFail(error) },
        )
    }

    fun sessionInfo(): SJSessionInfo? {
        val session = SJAppState.shared.vehicleSession
        return session?.toApi()
    }

    fun requestBleEnable(
        activity: Activity,
        requestCode: Int,
    ): Boolean {
        return permissions.enable(activity, requestCode)
    }

    fun sendCommand(
        command: SJApiCommand,
        onResult: (result: SJResult) -> Unit,
    ) {
        val session = SJAppState.shared.vehicleSession
        if (session == null) {
            onResult(SJResult(SJError.NoStoredSession))
            return
        }
        val sessionCommand: SJCommand? =
            session.commands.find {
                it.commandChannel == command.channel && it.commandType == command.type
            }
        if (sessionCommand == null) {
            onResult(SJResult(SJError.NoCommand))
            return
        }
        // The transport is chosen by the subtype of the session's command, not by the requested
        // channel; any other subtype yields SJException.
        when (sessionCommand) {
            is SJBleCommand -> {
                sendViaBle(session, sessionCommand, onResult)
            }
            is SJServerCommand -> sendViaServer(session, sessionCommand, onResult)
            else -> onResult(SJResult(SJError.SJException))
        }
    }

    fun clear(): SJResult {
        Log.i("SDK", "SJKeylessSdkApi  clear")
        // The manager is destroyed and set to null before shared state is cleaned, so the next BLE
        // command builds a new manager.
        bleManager?.onDestroy()
        bleManager = null
        SJAppState.shared.clean()
        return SJResult(true)
    }

    private fun sendViaBle(
        session: SJVehicleSession,
        command: SJBleCommand,
        onResult: (result: SJResult) -> Unit,
    ) {
        val device: SJBleDevice? = SJBleDevice.detect(session.deviceData)
        // If no device is detected, SJException is reported and bleManager is left untouched.
        if (device == null) {
            onResult(SJResult(SJError.SJException))
            return
        }
        // The manager is bound to the device detected on first use, and later calls reuse it until
        // clear resets it.
        if (bleManager == null) {
            bleManager = SJBleManager(device)
        }
        bleManager!!.deliverCommand(command, onResult)
    }

    private fun sendViaServer(
        session: SJVehicleSession,
        command: SJServerCommand,
        onResult: (result: SJResult) -> Unit,
    ) {
        // A server command is addressed by the session's vehicle id and the command's code, and
        // onResult is passed straight to the cloud call.
        SJCloudServer.deviceCommand(session.vehicleData.vehicleId, command.code, onResult)
    }
}
