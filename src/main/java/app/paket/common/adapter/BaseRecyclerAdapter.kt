package app.paket.common.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the app's list adapters: the list operations that screens call on any adapter
 * (clearing, searching, and the drag-and-drop moves that ItemDragCallback reports). An adapter
 * that holds its own list or query overrides them; the defaults redraw the rows concerned.
 */
abstract class BaseRecyclerAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    open fun clearItems() {
        notifyDataSetChanged()
    }

    open fun filter(query: String) {
        notifyDataSetChanged()
    }

    open fun setSearchQuery(query: String) = filter(query)

    /** Moves the row from one position to another; true when the move is taken. */
    open fun moveItem(from: Int, to: Int): Boolean {
        notifyItemMoved(from, to)
        return true
    }

    /** The dragged row was dropped at position. */
    open fun onItemReleased(position: Int) {
        notifyItemChanged(position)
    }
}
