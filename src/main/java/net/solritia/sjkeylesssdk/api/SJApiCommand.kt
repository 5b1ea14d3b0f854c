/*
 * Commands and the session as callers see them; fromValue throws for an unknown value.
 */
package net.solritia.sjkeylesssdk.api

data class SJApiCommand(val type: SJCommandType, val channel: SJCommandChannel)

data class SJSessionInfo(
    val vehicleID: Int,
    val vehiclePlate: String,
    val commandsAvailable: List<SJApiCommand>,
)

/**
 * value is the lowercase wire string used in session JSON and by callers; SJCommand.toJson writes
 * it back unchanged.
 */
enum class SJCommandType(val value: String) {
    Lock("lock"),
    Unlock("unlock");

    companion object {
        fun fromValue(value: String) = entryOf<SJCommandType>(value) { it.value }
    }
}

enum class SJCommandChannel(val value: String) {
    Ble("ble"),
    Server("server");

    companion object {
        fun fromValue(value: String) = entryOf<SJCommandChannel>(value) { it.value }
    }
}

/**
 * Scans the entries and compares each one's wire value exactly, case included, so "ble" gives Ble;
 * no match throws IllegalArgumentException, such as "Unknown SJCommandType 'open'", a message the
 * module test expects word for word.
 */
private inline fun <reified T : Enum<T>> entryOf(value: String, valueOf: (T) -> String): T =
    enumValues<T>().find { valueOf(it) == value } ?: throw IllegalArgumentException("Unknown ${T::class.simpleName} '$value'")
