/*
 * Backs a RecyclerView of scanned codes in which each row is a mutable map that is read and
 * written in place, so row state lives in the shared data list rather than in the views. Binding
 * shows a label and mirrors the "listItemChecked" flag onto the checkbox. Ticking the box writes
 * the flag back, and unticking also drops the row's "status", clears the activity's check-all box
 * and refreshes its count. checkItem ticks a row by text, and the query methods filter or test the
 * list by the same flags.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import app.paket.mile.R
import app.paket.mile.activity.scanmultistatuspage.ScanMultipleStatusPageActivity

import app.sync.DebugLog

import app.paket.mile.ViewIds

import app.paket.common.adapter.BaseRecyclerAdapter

class CodeListAdapter(
    context: Context?, val data: List<MutableMap<String, Any>>, private val parentActivity: ScanMultipleStatusPageActivity
) : BaseRecyclerAdapter<CodeListAdapter.CodeViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun getCheckedItems(): List<MutableMap<String, Any>>{
        val list = arrayListOf<MutableMap<String, Any>>()
        data.forEach {
            // Only a stored Boolean true counts here, so a flag stored as another type, such as
            // the string "true", lands in neither this list nor getUncheckedItems.
            if(it.containsKey("listItemChecked") && it.get("listItemChecked") == true){
                list.add(it)
            }
        }
        return list
    }

    fun getUncheckedItems(): List<MutableMap<String, Any>>{
        val list = arrayListOf<MutableMap<String, Any>>()
        data.forEach {
            // A missing flag counts as unchecked, so rows never touched appear here.
            if(!it.containsKey("listItemChecked") || it.get("listItemChecked") == false){
                list.add(it)
            }
        }
        return list
    }

    fun isAllTempChecked(): Boolean{
        // first item that is not temporarily checked, if any
        val itemData = data.find {
            // toString().toBoolean() accepts any value whose text is "true", ignoring case; on an
            // empty list find returns null, so the method returns true.
            !(it.containsKey("tempListItemChecked") && it.get("tempListItemChecked").toString().toBoolean())
        }
        DebugLog.logDebug("listcodeadapter", "isallchehcked", itemData.toString())
        return itemData == null
    }

    fun hasCheckedItem(): Boolean{
        // first item that is checked, if any
        val itemData = data.find {
            (it.containsKey("listItemChecked") && it.get("listItemChecked").toString().toBoolean())
        }
        DebugLog.logDebug("listcodeadapter", "isallchehcked", itemData.toString())
        // An empty list gives false.
        return itemData != null
    }

    override fun onBindViewHolder(holder: CodeViewHolder, position: Int) {
        val item = data[position]
        // The label prefers the title, then the subtitle, then the id, whereas checkItem matches
        // the subtitle first, so a row with both shows its title but is found by its subtitle.
        val pretextView = if(item.containsKey("listItemTitle")){
            item.get("listItemTitle").toString()
        } else if(item.containsKey("listItemSubTitle")){
            item.get("listItemSubTitle").toString()
        } else{
            item.get("id").toString()
        }

        holder.codeView.text = pretextView
        if(item.containsKey("listItemChecked")) {
            // The listener set in the holder's init stays attached, so when a recycled box changes
            // state here onItemCheckedChanged also runs.
            holder.checkBox.isChecked = item.get("listItemChecked").toString().toBoolean()
        } else{
            holder.checkBox.isChecked = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) :CodeViewHolder {
        val view = inflater.inflate(R.layout.row_list_code, parent, false)
        return CodeViewHolder(view, parentActivity)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class CodeViewHolder(itemView: View, parentActivityLocal: ScanMultipleStatusPageActivity): RecyclerView.ViewHolder(itemView) {
        val codeView: TextView = itemView.findViewById(R.id.tvCode)
        val checkBox: CheckBox

        init {
            val frame = itemView.findViewById<FrameLayout>(R.id.idParentRowListCode)
            checkBox = itemView.findViewById(R.id.cbCodeCheck)
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                onItemCheckedChanged(this@CodeListAdapter, this, parentActivityLocal, buttonView, isChecked)
            }
        }

        fun onItemCheckedChanged(adapter: CodeListAdapter, holder: CodeViewHolder, parentActivityLocal: ScanMultipleStatusPageActivity, buttonView: CompoundButton, isChecked: Boolean){
            // adapterPosition is read when the event fires, so the write goes to the row currently
            // shown, not the one the holder was first bound to.
            adapter.data[holder.adapterPosition].put("listItemChecked", isChecked)
            if(!isChecked){
               // untick the "check all" box without firing its listener
               (parentActivityLocal.findViewById<AppCompatCheckBox>(ViewIds.cbCheckAll) as AppCompatCheckBox).setOnCheckedChangeListener(null)
               adapter.data[holder.adapterPosition].remove("status")
               (parentActivityLocal.findViewById<AppCompatCheckBox>(ViewIds.cbCheckAll) as AppCompatCheckBox).setChecked(false)
               (parentActivityLocal.findViewById<AppCompatCheckBox>(ViewIds.cbCheckAll) as AppCompatCheckBox).setOnCheckedChangeListener(parentActivityLocal.checkAllListener)
            }
            // This runs on both tick and untick, so the activity's count follows every toggle.
            parentActivityLocal.updateCountText()
        }
    }

    // marks the first item whose subtitle, title or id equals the trimmed text as checked
    fun checkItem(text: String): Boolean{
        val preText = text.trim()
        // Matching compares stored values with a String, so only values stored as Strings can
        // match; for the text " A1 ", a row with listItemSubTitle "A1" is found, while its title
        // is never compared.
        val itemData = data.find {
            if(it.containsKey("listItemSubTitle")){
                it.get("listItemSubTitle") == preText
            } else if(it.containsKey("listItemTitle")){
                it.get("listItemTitle") == preText
            } else {
                it.get("id") == preText
            }
        }
        DebugLog.logDebug("listcodeadapter", "checkitem", "$preText found data ${itemData != null} ")
        if(itemData != null){
            val index = data.indexOf(itemData)
            // A row that is already checked is set again and still returns true; notifyItemChanged
            // rebinds the row so its box shows the new state.
            data[index].put("listItemChecked", true)
            notifyItemChanged(index)
            return true
        }
        return false
    }
}
