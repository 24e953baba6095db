package app.paket.mile.tools

/**
 * Kind of notification: task, reminder, info or chat message.
 */
enum class NotifType {
    TASK, REMINDER, INFO, CHAT,
}
