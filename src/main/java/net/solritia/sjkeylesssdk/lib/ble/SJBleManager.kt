/*
 * Writes Bluetooth commands to one device over GATT, one at a time in order, over a connection
 * that the first command opens and onDestroy closes.
 */
package net.solritia.sjkeylesssdk.lib.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.api.SJSdkBleStatus
import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice
import net.solritia.sjkeylesssdk.lib.models.SJBleCommand
import net.solritia.sjkeylesssdk.lib.utils.SJBluetoothPermissions

class SJBleManager(private val device: SJBleDevice) {
    /**
     * Null means there is no connection, so the next deliverCommand opens one; set on discovery or
     * once connectGatt returns, and cleared by failAll and onDestroy.
     */
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * FIFO of commands with their callbacks; the head is the command being written, and it leaves
     * only through onWritten or failAll, each of which calls its callback once.
     */
    private val pending = ArrayDeque<Pair<SJBleCommand, (result: SJResult) -> Unit>>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else {
                // Any failed status or any state other than connected, disconnection included,
                // closes the connection and fails every queued command with the GATT status as
                // code.
                failAll(gatt, SJResult(false, code = status, error = "Disconnected"))
            }
        }

        // GATT callbacks can come on another thread; locking the manager, the same monitor the
        // @Synchronized methods use, keeps pending, gatt and characteristic consistent.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = synchronized(this@SJBleManager) {
            // A missing service or characteristic fails every queued command with the discovery
            // status.
            characteristic = gatt.getService(device.service)?.getCharacteristic(device.characteristic)
                ?: return failAll(gatt, SJResult(false, code = status, error = "No ${device.characteristic}"))
            // gatt can still be null here when discovery ends before connectGatt has returned, and
            // writeNext needs it.
            this@SJBleManager.gatt = gatt
            writeNext()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            onWritten(status)
    }

    @Synchronized
    fun deliverCommand(command: SJBleCommand, onResult: (result: SJResult) -> Unit) {
        val status = SJKeylessSdkApi.bleStatus()
        if (status != SJSdkBleStatus.Ready) {
            // Refuses without queuing: code 1 and the status name, for example "BluetoothOff", as
            // the module test expects.
            return onResult(SJResult(false, code = SJError.SJException.code, error = status.name))
        }
        pending.addLast(command to onResult)
        if (gatt == null) {
            // Ready requires isEnabled, which is true only with a non-null adapter, so the !!
            // holds at that point.
            val connection = SJBluetoothPermissions.instance.adapter()!!.getRemoteDevice(device.address)
                .connectGatt(SJKeylessSdkApi.appContext, false, callback)
            // A connection that failed before connectGatt returned is closed already.
            if (pending.isNotEmpty() || characteristic != null) {
                // characteristic != null also keeps a connection that discovered and wrote every
                // queued command before connectGatt returned, leaving pending empty.
                gatt = connection
            }
        } else if (pending.size == 1) {
            writeNext()
        }
    }

    @Synchronized
    fun onDestroy() {
        // Clears the connection state so the next deliverCommand connects anew; the module test
        // checks that clear leaves this connection closed.
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        characteristic = null
    }

    @Synchronized
    private fun onWritten(status: Int) {
        // Only GATT_SUCCESS counts as success, and the status becomes the code, so success reads
        // isSuccess=true, code=0.
        pending.removeFirstOrNull()?.second?.invoke(SJResult(status == BluetoothGatt.GATT_SUCCESS, code = status))
        writeNext()
    }

    @Synchronized
    private fun failAll(connection: BluetoothGatt, result: SJResult) {
        // Closes the connection that reported the failure and resets the state, so the next
        // command reconnects.
        connection.close()
        gatt = null
        characteristic = null
        // The callbacks run while the lock is held, each with the same result.
        while (pending.isNotEmpty()) {
            pending.removeFirst().second(result)
        }
    }

    /**
     * Setting characteristic.value and writeCharacteristic(characteristic) are deprecated from
     * Android 13 on.
     */
    @Suppress("DEPRECATION")
    private fun writeNext() {
        val command = pending.firstOrNull()?.first ?: return
        // Nothing to do until discovery has set the characteristic; onServicesDiscovered calls
        // this again then.
        val target = characteristic ?: return
        target.value = command.payload
        if (gatt?.writeCharacteristic(target) != true) {
            // A write the stack refuses fails only the head command through onWritten, which then
            // tries the next one.
            onWritten(BluetoothGatt.GATT_FAILURE)
        }
    }
}
