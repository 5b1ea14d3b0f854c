/*
 * The module's start: the host app registers this package.
 */
package com.melrovia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MelroViaPackage : ReactPackage {
    /**
     * Host finds the module with single on getName() == "MelroVia", so this list must hold exactly
     * one module of that name or Host throws.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MelroViaModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
