/*
 * Declares how the adapter asks the screen to open a clicked ongoing or done task.
 */
package app.task.list

import android.content.Context

interface TaskNavigator {
    fun openOngoingTask(activityContext: Context, itemValue: Map<String, Any?>, isSyncError: Boolean = false)
    fun openDoneTask(activityContext: Context, itemValue: Map<String, Any?>, isSyncError: Boolean = false)
}
