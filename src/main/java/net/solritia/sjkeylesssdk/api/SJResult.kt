/*
 * The outcome of an SDK operation (a failure from an SJError carries its code and name), and how
 * ready Bluetooth is.
 */
package net.solritia.sjkeylesssdk.api

data class SJResult(
    val isSuccess: Boolean,
    val data: Any? = null,
    val code: Int = 0,
    val error: String? = null,
) {
    constructor(error: SJError) : this(false, null, error.code, error.name)
}

enum class SJError(val code: Int) {
    SJException(1),
    NoStoredSession(2),
    NoCommand(3),
}

enum class SJSdkBleStatus {
    NotAuthorized,
    PermissionsNotGranted,
    BluetoothOff,
    Ready,
}
