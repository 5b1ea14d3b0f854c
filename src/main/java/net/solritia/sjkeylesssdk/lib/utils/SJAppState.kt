/*
 * Keeps the SDK's API key, base URL and vehicle session in one private SharedPreferences file,
 * reached through a single shared instance. initialize must run before any property is read or
 * written, because storage is lateinit. Each setter writes synchronously with commit. The session
 * is saved as JSON text and rebuilt on each read.
 */
package net.solritia.sjkeylesssdk.lib.utils

import android.content.Context
import android.content.SharedPreferences
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession
import org.json.JSONObject

class SJAppState {

    companion object {

        val shared = SJAppState()
    }

    private lateinit var storage: SharedPreferences

    fun initialize(context: Context) {
        // Later calls return early, so the storage from the first context is kept.
        if (::storage.isInitialized) {
            return
        }

        storage = nonSecureStorage(context)
    }

    private fun nonSecureStorage(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            "sjKeylessSdk", Context.MODE_PRIVATE
        )
    }

    var apiKey: String?
        get() {
            return storage.getString("apiKey", null)
        }
        set(value) {
            storage.edit().apply {
                putString("apiKey", value)
                commit()
            }
        }

    var baseUrl: String
        get() {
            // Without a stored value, the built-in default URL is returned.
            return storage.getString("baseUrl", null) ?: "https://cloud.example"
        }
        set(value) {
            storage.edit().apply {
                putString("baseUrl", value)
                commit()
            }
        }

    var vehicleSession: SJVehicleSession?
        get() {
            val dataString = storage.getString("vehicleSession", null)
                ?: return null

            // Each read parses a new session from the stored JSON.
            return SJVehicleSession.fromJson(JSONObject(dataString))
        }
        set(value) {
            storage.edit().apply {
                putString("vehicleSession", value?.toJson())
                commit()
            }
        }

    /**
     * Leaves baseUrl as it is stored.
     */
    fun clean() {
        apiKey = null
        vehicleSession = null
    }
}
