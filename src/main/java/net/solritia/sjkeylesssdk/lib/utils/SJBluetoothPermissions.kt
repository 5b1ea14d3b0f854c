/*
 * The runtime permissions a Bluetooth LE client needs on this Android version, their grant, and
 * whether Bluetooth is on.
 */
package net.solritia.sjkeylesssdk.lib.utils

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import net.solritia.sjkeylesssdk.SJKeylessSdkApi

class SJBluetoothPermissions {

    companion object {

        /**
         * Holds no state; every property reads appContext afresh.
         */
        val instance = SJBluetoothPermissions()
    }

    /**
     * Android 12 (API 31) and up needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions need
     * fine location for Bluetooth LE.
     */
    val permissionsNeeded: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * False as soon as any one permission is missing.
     */
    val isGranted: Boolean
        get() = permissionsNeeded.all {
            SJKeylessSdkApi.appContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * False when there is no BluetoothManager or no adapter.
     */
    val isEnabled: Boolean
        get() = adapter()?.isEnabled == true

    fun adapter(): BluetoothAdapter? =
        SJKeylessSdkApi.appContext.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Returns true once the request has started, not once the user agrees; the answer reaches the
     * activity's onActivityResult under requestCode.
     */
    fun enable(activity: Activity, requestCode: Int): Boolean {
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
        return true
    }
}
