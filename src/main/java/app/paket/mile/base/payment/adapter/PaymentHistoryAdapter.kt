/*
 * RecyclerView adapter that binds payment records to rows showing time, awb, consignee, amount and
 * a cancel label. Taps on the label reach the listener with the holder's adapter position.
 * getItems exposes the same backing list the adapter reads.
 */
package app.paket.mile.base.payment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.R
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoPaymentRecordBrivivan
import app.callback.ViewCallback
import app.sync.DateUtils
import app.sync.TextFormatter
import app.paket.mile.ViewIds
import app.paket.common.adapter.BaseRecyclerAdapter

class PaymentHistoryAdapter(
    private val listItems: ArrayList<PojoPaymentRecordBrivivan>,
    val listener: ViewCallback
) : BaseRecyclerAdapter<PaymentHistoryAdapter.ViewHolder>() {
    /**********************************************************************************
     *                               RECYCLER VIEW ADAPTER                            *
     **********************************************************************************/

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listItems[position]

        holder.dateView.text = DateUtils.formatDateTimeDisplay(item.transactionTime)
        holder.awbView.text = item.awb
        holder.consigneeView.text = item.consignee
        holder.amountView.text = TextFormatter.formatRupiah(item.amount.toString())

        // Only exactly 1 counts as voided, and 0 or any other value shows CANCEL. Both branches
        // set text and color because recycled holders keep the previous row's state.
        if (item.isVoided == 1) {
            holder.cancelView.text = "CANCELLED"
            holder.cancelView.setTextColor(
                    ContextCompat.getColor(
                            holder.cancelView.context,
                            R.color.bad_segmented
                    )
            )
        } else {
            holder.cancelView.text = "CANCEL"
            holder.cancelView.setTextColor(
                    ContextCompat.getColor(
                            holder.cancelView.context,
                            R.color.colorPrimary
                    )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still applies its layout params.
        val view =
                LayoutInflater.from(context).inflate(R.layout.row_payment_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = listItems.size

    /**
     * Obtain the array list of history items
     */
    fun getItems() = listItems

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val awbView = view.findViewById<MyTextView>(ViewIds.tvAwb)
        val consigneeView = view.findViewById<MyTextView>(ViewIds.tvConsignee)
        val amountView = view.findViewById<MyTextView>(ViewIds.tvAmount)
        val dateView = view.findViewById<MyTextView>(ViewIds.tvDate)

        val cancelView = view.findViewById<MyTextView>(ViewIds.btnCancelTransaction).apply {
            // adapterPosition is read at click time, so it reflects moves since binding, and it
            // can be NO_POSITION (-1) while the row is being removed.
            setOnClickListener { listener.onItemClick(this, adapterPosition) }
        }
    }
}
