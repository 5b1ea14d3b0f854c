/*
 * The host app's part: the cloud stub with baseUrl at it, an Activity, MelroViaPackage registered.
 * call runs a @ReactMethod as JS does and gives what its promise settled with.
 */
package com.melrovia

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.lib.utils.SJAppState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CarStandIn
import stubs.CloudStub
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class Host(fleetFile: File = File("stubs/cloud/fleet.json")) {
    /**
     * Starts the local cloud on a free port; init then points the SDK's baseUrl at it, which must
     * happen before any call reaches the cloud.
     */
    val cloud = CloudStub(fleetFile)
    val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Gives the module a current activity for requestBleEnable; the test passes null here to check
     * the rejection.
     */
    val reactContext = ReactApplicationContext(app).apply { onHostResume(activity) }
    val module = MelroViaPackage().createNativeModules(reactContext).single { it.getName() == "MelroVia" }

    init {
        SJAppState.shared.baseUrl = cloud.url
    }

    /**
     * Null when the plate is unknown or its deviceData has no address.
     */
    fun car(plate: String) = cloud.vehicle("plate", plate)?.getJSONObject("deviceData")?.takeIf { it.has("address") }?.let(::CarStandIn)

    /**
     * Grants exactly the list the SDK reports for the running Android version.
     */
    fun grant() = shadowOf(app).grantPermissions(*SJKeylessSdkApi.permissionsNeeded())

    @Suppress("DEPRECATION")
    fun turnBluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    /**
     * Blocks for up to 10 seconds, so promises settled on the cloud's request threads still come
     * back; a promise that never settles throws TimeoutException.
     */
    fun call(name: String, vararg args: Any?): Any? {
        val settled = CompletableFuture<Any?>()
        // The name must match exactly one public @ReactMethod, and the arguments must fit its
        // parameters before the promise, or single or invoke throws.
        module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(module, *args, object : Promise {
                override fun resolve(value: Any?) {
                    settled.complete(value)
                }

                override fun reject(throwable: Throwable) {
                    // complete, not completeExceptionally, so get hands back the Throwable instead
                    // of throwing ExecutionException.
                    settled.complete(throwable)
                }
            })
        return settled.get(10, TimeUnit.SECONDS)
    }

    fun close() {
        // Clears the SDK's session, key and connection, which would otherwise carry into the next
        // test, before the cloud stops.
        call("clear")
        cloud.stop()
    }
}
