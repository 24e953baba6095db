/*
 * Callbacks through which a host receives task counts and opens the tasks view.
 */
package app.map.callback

interface MapView {
    fun updateTaskCounts(ongoing: Int, done: Int)

    fun goToTasksView(item: String = "")
}
