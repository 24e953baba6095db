/*
 * Scroll listener that asks subclasses to load more rows once the last item of a RecyclerView
 * comes into view. Subclasses report loading and last-page state and do the load.
 */
package app.paket.mile.dragdrop.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class InfiniteScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        // Request the next page once the end of the list becomes visible
        if (!isLoading() && !isLastPage()) {
            // Example: with 10 items, 4 on screen and the first at position 6, 6 + 4 >= 10
            // triggers a load. A position of -1, as in an empty list, never triggers one.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                && firstVisibleItemPosition >= 0
            ) {
                // This runs on every scroll event, so isLoading must turn true here or one page is
                // requested many times.
                onLoadMore(totalItemCount)
            }
        }
    }

    abstract fun isLoading(): Boolean
    abstract fun isLastPage(): Boolean
    abstract fun onLoadMore(position: Int)
}
