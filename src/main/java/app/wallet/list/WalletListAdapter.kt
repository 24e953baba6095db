/*
 * Shows supported mobile wallets as rows with a name and, for known names, an icon, and forwards
 * row clicks to a callback. Each holder sets its click listener once, when it is created. A click
 * therefore reports the holder's current adapter position, not a position captured at bind time.
 */
package app.wallet.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.callback.ViewCallback
import app.paket.mile.R
import app.paket.mile.pojo.PojoSupportedMobileWalletsBrivivan

import app.paket.mile.ViewIds
import app.paket.common.adapter.BaseRecyclerAdapter

class WalletListAdapter(
    val listItems: ArrayList<PojoSupportedMobileWalletsBrivivan>,
    val listener: ViewCallback
) : BaseRecyclerAdapter<WalletListAdapter.WalletViewHolder>() {

    /**
     * Keys must match wallet names exactly; any other name, such as a lowercase "ovo", gets no
     * icon.
     */
    private val iconMap = mapOf(
        "MyCOD" to R.drawable.ic_jne,
        "OVO" to R.drawable.ic_ovo
    )

    inner class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(ViewIds.walletIcon)
        val title: TextView = itemView.findViewById(ViewIds.walletName)
        val container: LinearLayout = itemView.findViewById(ViewIds.walletRow)

        init {
            container.setOnClickListener { this.onRowClick(this@WalletListAdapter, this, it) }
        }

        private fun onRowClick(adapter: WalletListAdapter, holder: WalletViewHolder, view: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
            // changing, so the listener may receive -1.
            adapter.listener.onItemClick(holder.container, holder.adapterPosition)
        }
    }


    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        val name = listItems[position].name
        holder.title.text = name

        // An unmapped name clears the image view, so a recycled holder does not keep its
        // previous icon.
        iconMap[name]?.let { icon ->
            holder.icon.setImageResource(icon)
        } ?: holder.icon.setImageDrawable(null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val holder = LayoutInflater.from(
            parent.context
        ).inflate(
            R.layout.row_wallet_list, parent, false
        )
        return WalletViewHolder(holder)
    }

}
