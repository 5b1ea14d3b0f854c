/*
 * The vehicle's Bluetooth unit from the session's device data; null where that names none.
 */
package net.solritia.sjkeylesssdk.lib.ble.devices

import android.bluetooth.BluetoothAdapter
import org.json.JSONObject
import java.util.UUID

class SJBleDevice(val address: String, val service: UUID, val characteristic: UUID) {

    companion object {

        /**
         * A missing key or a malformed UUID throws and gives null; an address that
         * checkBluetoothAddress rejects also gives null, for example "00:11:22:aa:bb:cc", since
         * letters must be uppercase.
         */
        fun detect(deviceData: JSONObject): SJBleDevice? =
            try {
                SJBleDevice(
                    deviceData.getString("address"),
                    UUID.fromString(deviceData.getString("service")),
                    UUID.fromString(deviceData.getString("characteristic")),
                ).takeIf { BluetoothAdapter.checkBluetoothAddress(it.address) }
            } catch (error: Exception) {
                null
            }
    }
}
