/*
 * Shows the "more" menu rows from a list of maps, and each row's layout and behaviour depend on
 * which keys its map holds. A "flow" row opens MainActivity with that flow. A "value" row shows a
 * string as it is. A "value" row whose value is a map describing an API call asks the presenter to
 * request it under the row's id. Other rows only show their title. Clicks and requests start in
 * onBindViewHolder, so they depend on when RecyclerView binds each position.
 */
package app.moremenu.adapter

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.ViewIds
import app.api.RequestCallback
import app.callback.ViewCallback
import app.moremenu.presenter.MoreMenuPresenterContract
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.sync.AppGlobals
import app.sync.DebugLog
import app.sync.PrefsStore
import app.paket.common.adapter.BaseRecyclerAdapter

/**
 * listItems is read by position on every bind, and its size is the item count. Rows change only
 * when RecyclerView rebinds them after the caller changes this same list.
 */
class MoreMenuAdapter(val listItems: ArrayList<MutableMap<String, Any?>>,
                      private val listener: ViewCallback,
                      private val presenter: MoreMenuPresenterContract): BaseRecyclerAdapter<MoreMenuAdapter.MoreMenuViewHolder>(), RequestCallback {

    /**
     * Looks up the title, value and action views once per inflated row, so later binds reuse the
     * cached references.
     */
    inner class MoreMenuViewHolder(val view: View) : RecyclerView.ViewHolder(view){
        val titleText = view.findViewById<TextView>(ViewIds.MENU_TV_TITLE)
        val valueText = view.findViewById<TextView>(ViewIds.MENU_TV_VALUE)
        val actionButton = view.findViewById<ImageButton>(ViewIds.MENU_BTN_ACTION)
    }

    override fun onBindViewHolder(holder: MoreMenuViewHolder, position: Int) {
        val item      = listItems[position]
        val title      = item["moduleName"].toString()
        holder.titleText.text = title
        // Holders are recycled, so the click listener from an earlier flow row is cleared first;
        // without this a value row could launch the previous row's flow.
        holder.view.setOnClickListener(null)

        // The key checks are ordered, so a map holding both "flow" and "value" is treated as a
        // flow row and its value is ignored.
        if(item.containsKey("flow")){

            val urlFlow = item["flow"]
            holder.actionButton.visibility  = View.GONE
            holder.valueText.visibility     = View.GONE
            holder.view.setOnClickListener { view ->
                val intent = Intent(view.context, MainActivity::class.java)
                intent.putExtra("EXTRA_TASK_FLOW", item["flow"].toString())
                intent.putExtra("EXTRA_MODULE_FLOW", "from dynamic module")
                // MainActivity.pageCache and the last opened task are cleared before the new flow is
                // launched: a module flow runs with no selected task.
                MainActivity.pageCache.clear()
                PrefsStore.putString("SHARED_SELECTED_TASK_ID", "")
                view.context.apply {
                    startActivity(intent)
                }
            }

        }else if(item.containsKey("value")){

            holder.actionButton.visibility = View.GONE
            holder.valueText.visibility = View.VISIBLE
            holder.titleText.setTextColor(Color.BLACK)
            // A String value is shown directly. A map value starts a request each time this
            // position is bound, including rebinds while scrolling.
            if (item["value"] is String) {

                val value = item["value"].toString()
                holder.valueText.text       = value
            }else if (item["value"] is MutableMap<*, *>) {

                val apiAttributeResponse = item["value"] as MutableMap<*, *>

                // The method is matched exactly, so "get" or any method other than "GET" and
                // "POST" makes no request.
                if (apiAttributeResponse["method"] == "GET"){
                    val header = apiAttributeResponse["header"]
                    val url = apiAttributeResponse["url"]
                    DebugLog.logDebug(
                        MoreMenuAdapter::class.java.simpleName,
                        "onBindViewHolder",
                        "isi header : $header"
                    )
                    DebugLog.logDebug(
                        MoreMenuAdapter::class.java.simpleName,
                        "onBindViewHolder",
                        "isi url : $url"
                    )
                    DebugLog.logDebug(
                        MoreMenuAdapter::class.java.simpleName,
                        "onBindViewHolder",
                        "isi api responsen di adapter ${AppGlobals.getResultMap()}"
                    )

                    // The row id becomes the request id that comes back with the response; a
                    // missing "id" is sent as the text "null".
                    presenter.callApi(apiAttributeResponse, item["id"].toString(), "GET")

                }else if (apiAttributeResponse["method"] == "POST"){
                    presenter.callApi(apiAttributeResponse, item["id"].toString(), "POST")
                }

            }
        }else{
            // Rows with neither key keep their action button's visibility from the previous
            // binding of this holder.
            holder.valueText.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMenuViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_more_menu, parent, false)
        return MoreMenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onSuccess2(clazzSimpleName: String, rawResponse: String?) {}

    override fun onError(message: String?, clazzSimpleName: String) {}

    override fun onFinish() {}

    override fun onStart() {}

}
