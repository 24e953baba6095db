/*
 * Reasons a task is force-closed, each with a numeric code from 0 to 3.
 */
package app.paket.mile.tools

enum class TaskForceCloseMessage(val code: Int) {
    TASK_CHANGED(0),
    TASK_UNASSIGNED(1),
    TASK_DELETED(2),
    TASK_TIME_UNAVAILABLE(3),
}
