/*
 * Contract for opening a task map from a Context.
 */
package app.paket.mile.dragdrop.adapter

import android.content.Context

interface TaskNavigator {
    fun goToTask(context: Context, task: MutableMap<String, Any?>, fromList: Boolean = false)
}
