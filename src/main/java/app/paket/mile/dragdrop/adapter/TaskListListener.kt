package app.paket.mile.dragdrop.adapter

interface TaskListListener {
    /**
     * Gets the selected row count, whether selection mode is on, and the rows.
     */
    fun onSelectionChanged(count: Int, selectionMode: Boolean, items: List<MutableMap<String, Any?>>)
}
