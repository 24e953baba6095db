/*
 * Task statuses with the string values "ongoing" and "done".
 */
package app.paket.mile.tools

enum class TaskStatus(val value: String) {
    ONGOING("ongoing"),
    DONE("done"),
}
