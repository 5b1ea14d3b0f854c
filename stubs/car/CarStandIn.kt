/*
 * Stand-in for the vehicle's Bluetooth unit on Robolectric's shadows: it answers each GATT
 * connection and offers the writable characteristic; each connection keeps its last write.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Each GATT connection to the fleet entry's address finds one writable service and is reported
 * connected; lastWritten gives the newest connection's last written bytes.
 */
class CarStandIn(deviceData: JSONObject) {
    @Suppress("DEPRECATION")
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceData.getString("address"))
    val connections get() = shadowOf(device).bluetoothGatts
    val lastWritten get() = connections.lastOrNull()?.let { shadowOf(it).latestWrittenBytes }

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(UUID.fromString(deviceData.getString("service")), 0)
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    UUID.fromString(deviceData.getString("characteristic")),
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                ),
            )
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(device.address)
        }
    }
}
