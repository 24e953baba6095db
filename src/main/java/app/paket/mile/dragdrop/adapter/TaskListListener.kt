package app.paket.mile.dragdrop.adapter

interface TaskListListener {
    /**
     * Gets one loaded page; isLastPage true means no further pages follow.
     */
    fun onListLoaded(position: Int, isLastPage: Boolean, items: List<Map<String, Any>>)
}
