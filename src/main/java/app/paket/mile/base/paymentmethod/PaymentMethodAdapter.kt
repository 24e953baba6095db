/*
 * RecyclerView adapter for a list of payment type strings, where each row shows the string as its
 * title and an icon looked up by that string. Row taps reach the listener with the adapter
 * position, and clearItems empties the backing list.
 */
package app.paket.mile.base.paymentmethod

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.R
import app.callback.ViewCallback
import app.paket.mile.ViewIds
import app.paket.common.adapter.BaseRecyclerAdapter

class PaymentMethodAdapter(
    val listItems: ArrayList<String>,
    val listener: ViewCallback
) : BaseRecyclerAdapter<PaymentMethodAdapter.ViewHolder>() {
    /**
     * Keys must match the strings exactly, case included: "QRCODE" gets the QR icon, while
     * "qrcode" or an unknown type gets none.
     */
    private val iconsByType = mapOf(
        "QRCODE" to R.drawable.ic_qrcode_blue,
        "BARCODE" to R.drawable.ic_barcode,
        "PHONENUMBER" to R.drawable.ic_phone
    )
    /**********************************************************************************
     *                               RECYCLER VIEW ADAPTER                            *
     **********************************************************************************/

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = listItems[position]
        holder.titleView.text = type

        val icon = iconsByType[type]
        // apply returns its receiver, so the elvis branch runs only when no icon is mapped. It
        // then clears the image so a recycled row never keeps an earlier row's icon.
        icon?.apply {
            holder.iconView.setImageResource(icon)
        } ?: holder.iconView.setImageDrawable(null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.row_wallet_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = listItems.size

    override fun clearItems() {
        listItems.clear()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView = view.findViewById<ImageView>(ViewIds.ivIcon)
        val titleView = view.findViewById<TextView>(ViewIds.tvTitle)

        private val containerView = view.findViewById<LinearLayout>(ViewIds.parent).apply {
            setOnClickListener { listener.onItemClick(this, adapterPosition) }
        }
    }
}
