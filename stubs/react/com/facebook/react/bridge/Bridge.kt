/*
 * Stand-in for React Native's bridge, the host: called members only, maps on plain collections.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface Promise {
    fun resolve(value: Any?)

    fun reject(throwable: Throwable)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
        private set

    /**
     * Only stores the activity; React Native's also notifies lifecycle listeners.
     */
    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = context.currentActivity
}

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface ReadableMap {
    fun getString(name: String): String?
}

interface ReadableArray

class WritableNativeMap : ReadableMap {
    /**
     * A Kotlin map here; React Native's keeps values in native memory.
     */
    private val values = LinkedHashMap<String, Any?>()

    override fun getString(name: String) = values[name] as String?

    fun putString(key: String, value: String?) = values.put(key, value)

    fun putInt(key: String, value: Int) = values.put(key, value)

    fun putBoolean(key: String, value: Boolean) = values.put(key, value)

    fun putArray(key: String, value: ReadableArray?) = values.put(key, value)

    override fun toString() = "$values"
}

class WritableNativeArray : ReadableArray {
    private val values = ArrayList<Any?>()

    fun pushString(value: String?) = values.add(value)

    fun pushMap(value: ReadableMap?) = values.add(value)

    override fun toString() = "$values"
}
