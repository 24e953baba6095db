package app.paket.mile.dragdrop.adapter

import androidx.recyclerview.widget.RecyclerView

/** Told when the user grabs a row's drag handle, so the list can start dragging that row. */
interface DragListListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
