/*
 * RecyclerView adapter with one row per task flow, showing the flow name with its first letter
 * upper-cased and passing row taps to the listener with the row position. The items list is public
 * and mutable. Callers change it directly and must then notify the adapter, as CreateTaskFragment
 * does.
 */
package app.createtask.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.ViewIds
import app.callback.ViewCallback
import app.paket.mile.R
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoTaskFlow
import app.paket.common.adapter.BaseRecyclerAdapter

class CreateTaskAdapter(val items: MutableList<PojoTaskFlow>, private val listener: ViewCallback) :
    BaseRecyclerAdapter<CreateTaskAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For example "inspection" is shown as "Inspection"; an empty name stays empty.
        holder.textView.text = items[position].flow.replaceFirstChar { it.uppercase() }
        holder.textView.setOnClickListener {
            // The position is read when the tap happens, so it follows moves made since binding;
            // RecyclerView returns NO_POSITION (-1) for a row that has already been removed.
            listener.onItemClick(it, holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_create_task, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: MyTextView = itemView.findViewById<MyTextView>(ViewIds.textTaskFlow)
    }

}
