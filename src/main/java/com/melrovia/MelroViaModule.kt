/*
 * Exposes the keyless SDK to JavaScript as a React Native native module. Each @ReactMethod logs
 * the call, calls the SDK singleton and settles its promise with a map built by SJReactMapper. The
 * SDK is initialized when the module is constructed, so this happens before JS can call any
 * method. When an SDK operation returns a failed SJResult, the promise is rejected with the mapped
 * result's string form, while authorize passes the SDK's Throwable through as it is.
 */
package com.melrovia

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.api.SJApiCommand
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.lib.utils.SJBluetoothPermissions

class MelroViaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    init {
        // The result is only logged and never thrown, so the module is created whatever init
        // returns.
        val result = SJKeylessSdkApi.init(reactContext)
        if (!result.isSuccess) {
            Log.e("SJKeylessSdkApi", "Fail to initialize: $result")
        }
    }

    @ReactMethod
    fun authorize(vehiclePlate: String, apiKey: String, promise: Promise) {
        Log.d(NAME, "authorize: $vehiclePlate")
        // The promise is settled later, inside these callbacks, so the JS call stays pending until
        // the cloud request completes.
        SJKeylessSdkApi.authorize(vehiclePlate, apiKey, { session ->
            Log.d(NAME, "authorized: $session")
            promise.resolve(SJReactMapper.sessionInfo(session))
        }, { error ->
            Log.e(NAME, "authorized failed: $error")
            promise.reject(error)
        })
    }

    @ReactMethod
    fun sessionInfo(promise: Promise) {
        Log.d(NAME, "sessionInfo request")
        val info = SJKeylessSdkApi.sessionInfo()
        if (info != null) {
            promise.resolve(SJReactMapper.sessionInfo(info))
        } else {
            // When no session is stored the promise resolves with null instead of rejecting, so JS
            // callers must check for null.
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun requestBleEnable(requestCode: Int, promise: Promise) {
        Log.d(NAME, "requestBleEnable")
        // Enabling Bluetooth needs an Activity, so when currentActivity is null the promise is
        // rejected.
        val activity = currentActivity
        if (activity != null) {
            SJKeylessSdkApi.requestBleEnable(activity, requestCode)
            // Resolves right away with a fixed success result, which reports only that the request
            // was issued.
            promise.resolve(
                SJReactMapper.sjResult(
                    SJResult(true, "requested"),
                ),
            )
        } else {
            promise.reject(Throwable("Activity Not Available"))
        }
    }

    @ReactMethod
    fun clear(promise: Promise) {
        Log.d(NAME, "clear request")
        val result = SJKeylessSdkApi.clear()
        if (result.isSuccess) {
            promise.resolve(SJReactMapper.sjResult(result))
        } else {
            // The rejection message is the toString of the mapped bridge map, so it carries
            // isSuccess, code and error.
            promise.reject(Throwable(SJReactMapper.sjResult(result).toString()))
        }
    }

    @ReactMethod
    fun debugMode(isOn: Boolean, promise: Promise) {
        Log.d(NAME, "debugMode to $isOn")
        promise.resolve(true)
    }

    @ReactMethod
    fun sendCommand(data: ReadableMap, promise: Promise) {
        Log.d(NAME, "sendCommand to $data")
        // The try covers parsing and the synchronous part of sendCommand. The asynchronous result
        // comes through the callback, which either resolves or rejects.
        try {
            val command: SJApiCommand = SJReactMapper.parseCommand(data)
            SJKeylessSdkApi.sendCommand(command) { sjResult ->
                if (sjResult.isSuccess) {
                    promise.resolve(SJReactMapper.sjResult(sjResult))
                } else {
                    promise.reject(Throwable(SJReactMapper.sjResult(sjResult).toString()))
                }
            }
        } catch (error: Throwable) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun permissionsNeeded(promise: Promise) {
        promise.resolve(WritableNativeArray().apply {
            // A fresh SJBluetoothPermissions instance supplies the permission names, which are
            // returned as plain strings for JS to request.
            SJBluetoothPermissions().permissionsNeeded.forEach {
                pushString(it)
            }
        })
    }

    override fun getName(): String {
        return NAME
    }

    companion object {
        /**
         * JS looks up the module under this key, and getName returns it.
         */
        const val NAME = "MelroVia"
    }
}
