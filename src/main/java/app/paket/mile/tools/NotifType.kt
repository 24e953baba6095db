package app.paket.mile.tools

/**
 * Kind of notification: task, reminder or info.
 */
enum class NotifType {
    TASK, REMINDER, INFO,
}
