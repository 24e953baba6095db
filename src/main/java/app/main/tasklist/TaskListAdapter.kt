/*
 * Shows tasks, stored as string-keyed maps, in a RecyclerView using one of two row layouts chosen
 * by a stored view-mode preference: 2 gives a compact row with three configurable fields, and any
 * other value gives a full row with caption, texts and colored labels. Every count and bind goes
 * through getFilteredItems, which reruns TaskListFilter over items with the query set by filter.
 * Row taps pass the isNavigating guard and strict-order checks before openTask, which records the
 * chosen task in prefs, the download queue and globals, then starts MainActivity. The more button
 * opens the same task in detail-only mode without those checks.
 */
package app.main.tasklist

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.AppConfig
import app.paket.mile.ViewIds
import app.version.view.TaskListFilter
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.customview.MyTextView
import com.google.android.flexbox.FlexboxLayout
import app.paket.mile.tools.ControllerDb
import app.sync.AppGlobals
import app.sync.DialogHelper
import app.sync.PrefsStore
import app.sync.TextFormatter
import app.sync.AppTools

import app.paket.common.adapter.BaseRecyclerAdapter

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

import java.util.Locale

@Suppress("PrivatePropertyName")
class TaskListAdapter(val items: MutableList<Map<String, Any?>>) : BaseRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Changed only through filter(). While it is empty, handleItemClick treats the adapter
     * position as an index into items; otherwise it looks the task up by taskId.
     */
    var query = ""
        private set
    /**
     * Set on the first accepted tap so repeated taps cannot open a task twice. This class clears
     * it only when a tap is refused, so after openTask it stays true until outside code resets it.
     */
    var isNavigating = false
    /**
     * Read at bind time by both row types to show or hide the more button, so a change needs a
     * rebind to take effect.
     */
    var showMore = false

    private val gson = Gson()

    /**
     * Dot paths for the three compact-row fields. Every ListRowHolder replaces this shared list
     * with the stored column config when that config is usable.
     */
    var listFieldReference = ArrayList<String>()

    /**
     * Holds the full row. Only the more button is cached here; bindMainRow looks up the other
     * views on each bind.
     */
    inner class MainRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnMore: ImageView = itemView.findViewById(ViewIds.btnMore)

        init {
            btnMore.isClickable = true
            btnMore.setOnClickListener { view -> onMoreClick(view) }
        }

        private fun onMoreClick(view: View) {
            // adapterPosition indexes the filtered list, which is the same list
            // openTaskFromPosition reads.
            openTaskFromPosition(btnMore.context, adapterPosition)
        }
    }

    inner class ListRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(ViewIds.listRowContainer)
        val field1Text: MyTextView = itemView.findViewById(ViewIds.listField1)
        val field2Text: MyTextView = itemView.findViewById(ViewIds.listField2)
        val field3Text: MyTextView = itemView.findViewById(ViewIds.listField3)
        val btnMore: ImageView = itemView.findViewById(ViewIds.listMoreButton)
        val indicatorSynced: ImageView = itemView.findViewById(ViewIds.listIndicatorSynced)
        val indicatorNotSync: ImageView = itemView.findViewById(ViewIds.listIndicatorNotSynced)
        val indicatorSyncError: ImageView = itemView.findViewById(ViewIds.listIndicatorSyncError)

        init {
            btnMore.isClickable = true
            btnMore.setOnClickListener { view -> onMoreClick(view) }
            // The config is accepted only if it is a non-empty list whose first element is a
            // String. Otherwise the previous listFieldReference is kept.
            val columns = ControllerDb.readItemOrganization("list_view_field")
            if (columns != null && (columns as ArrayList<*>).isNotEmpty() && columns[0] is String) {
                @Suppress("UNCHECKED_CAST")
                listFieldReference = columns as ArrayList<String>
            }
        }

        private fun onMoreClick(view: View) {
            openTaskFromPosition(btnMore.context, adapterPosition)
        }
    }

    /**
     * Both row click handlers work alike: only the first tap passes while isNavigating is false,
     * and it blocks later taps before the click is checked.
     */
    private fun handleMainRowClick(pos: Map<String, Any?>, holder: MainRowHolder, position: Int, view: View) {
        if (isNavigating.not()) {
            isNavigating = true
            handleItemClick(view.context, pos, holder.itemView, position)
        }
    }

    private fun handleListRowClick(pos: Map<String, Any?>, holder: ListRowHolder, position: Int, view: View) {
        if (isNavigating.not()) {
            isNavigating = true
            handleItemClick(view.context, pos, holder.itemView, position)
        }
    }

    /**
     * Order of steps: build the intent, read the full task by taskId, save the selected id and
     * status, mark the task as edited from mobile, make it the only entry in the download queue,
     * clear component values, flag detail-only, preload images, clear global data and the page
     * cache, then start the activity. A missing "flow" key is passed on as the string "null".
     */
    fun openTask(context: Context, item: HashMap<String, Any?>, isDetailOnly: Boolean = false) {
        val i = Intent(context, MainActivity::class.java)
        i.putExtra("EXTRA_TASK_FLOW", item["flow"].toString())
        i.putExtra("EXTRA_IS_DETAIL_ONLY", isDetailOnly)

        val taskId = item["taskId"].toString()

        // The mutable cast lets last_updated_from be written. That same map object is then put in
        // the download queue.
        val task = ControllerDb.readTask(taskId) as MutableMap<String, Any>

        PrefsStore.putString("SHARED_SELECTED_TASK_ID", taskId)
        // The match ignores case, so "done" also stores "DONE". Any other status stores an empty
        // string.
        if (task["taskStatus"].toString().equals("DONE", true)) {
            PrefsStore.putString("SHARED_CURRENT_TASK_STATUS", "DONE")
        } else {
            PrefsStore.putString("SHARED_CURRENT_TASK_STATUS", "")
        }

        task["last_updated_from"] = "Mobile"
        // The queue is cleared first so it holds only the task being opened.
        AppGlobals.downloadQueue.clear()
        AppGlobals.downloadQueue[taskId] = task

        ControllerDb.clearComponentValues()

        // getSelectedTask must return a map for this taskId, or the !! throws before the activity
        // starts.
        AppTools.getSelectedTask(taskId)!!["isDetailOnly"] = isDetailOnly
        AppTools.preloadImages(task)

        PaketDriverV2App.globalData.clear()
        MainActivity.pageCache.clear()

        context.startActivity(i)
    }

    /**
     * Line breaks in every String value of the filtered map are converted in place. A map that is
     * not a HashMap is copied into one before opening it as detail-only.
     */
    private fun openTaskFromPosition(context: Context, position: Int) {
        @Suppress("UNCHECKED_CAST")
        val item = getFilteredItems()[position] as MutableMap<String, Any?>
        for (key in item.keys) {
            if (item[key] is String) {
                item[key] = TextFormatter.convertLineBreaks(item[key].toString()).toString()
            }
        }
        openTask(context, item as? HashMap<String, Any?> ?: HashMap(item), true)
    }

    /**
     * The index comes from position when there is no query, else from the first task in items with
     * the same taskId (-1 if none). Index 0 opens at once with no checks. For example, with a
     * query, tapping filtered row 0 that is items[3] gives index 3, and the strict checks below
     * decide.
     */
    private fun handleItemClick(context: Context, pos: Map<String, Any?>, v: View, position: Int) {
        val index = if (query.isEmpty()) position else items.indexOfFirst { it["taskId"].toString() == pos["taskId"].toString() }
        if (index == 0) {
            openTask(context, pos as HashMap<String, Any?>)
        } else if (items.size > 0 && index in items.indices) {
            val item = items[index]
            // isStrict may be stored as a Boolean or a String. toString().toBoolean() is true only
            // for "true", ignoring case.
            if (item.containsKey("isStrict") && item["isStrict"].toString().toBoolean()) {
                // A strict task of its own that is "ongoing" is refused. A strict task with any
                // other status opens.
                if ((item["taskStatus"] as String) == "ongoing") {
                    if (index != 0) {
                        AppTools.showErrorSnackbar(v, "Please finish all task above this.")
                    }
                    isNavigating = false
                } else {
                    openTask(context, pos as HashMap<String, Any?>)
                }
            } else {
                // A task that is not strict is blocked only while the first task in items is
                // strict and "ongoing", and only when AppConfig.skipStrictCheck is false.
                val firstTaskInList = items[0]

                if (firstTaskInList.containsKey("isStrict") && !AppConfig.skipStrictCheck) {
                    val isStrict = firstTaskInList["isStrict"].toString().toBoolean()
                    val taskStatus = firstTaskInList["taskStatus"] as String
                    if (isStrict && taskStatus == "ongoing") {
                        AppTools.showErrorSnackbar(v, "Please finish task ${firstTaskInList["taskTitle"]}")
                        isNavigating = false
                    } else {
                        openTask(context, pos as HashMap<String, Any?>)
                    }
                } else {
                    openTask(context, pos as HashMap<String, Any?>)
                }
            }
        } else {
            // No task matched, or the index is out of range. Nothing opens, and the guard is
            // released so the next tap works.
            isNavigating = false
        }
    }

    /**
     * Nothing is cached: each call filters items again with the current query.
     */
    private fun getFilteredItems(): List<Map<String, Any?>> {
        return TaskListFilter.filterTasks(gson, query, items)
    }

    /**
     * Gson's LinkedTreeMap is copied into a new HashMap. Any other map is cast, so it must already
     * be a HashMap. In the cast case the line-break conversion is written into the map the filter
     * returned, not into a copy.
     */
    fun getItemAt(position: Int): Map<String, Any?> {
        val map = getFilteredItems()[position]
        @Suppress("UNCHECKED_CAST")
        val item = if (map is LinkedTreeMap<*, *>) {
            HashMap(map as LinkedTreeMap<String, Any?>)
        } else {
            map as HashMap<String, Any?>
        }
        for (key in item.keys) {
            if (item[key] is String) {
                item[key] = TextFormatter.convertLineBreaks(item[key].toString()).toString()
            }
        }
        return item
    }

    /**
     * No diffing is done: the full rebind recounts and rebinds every row from a fresh filter pass.
     */
    override fun filter(query: String) {
        this.query = query
        notifyDataSetChanged()
    }

    // Walks a dot-separated path through nested maps; lists resolve to an empty string
    private fun resolveField(key: String, map: Map<String, Any?>): String {
        // Example: "a.b.c" over {a:{b:{c:5}}} gives "5". A missing step gives "", and later steps
        // keep it. A scalar found midway is kept, so "a.b" with a=7 gives "7". A path that ends on
        // a list gives the list's toString.
        val parts = key.split(".")
        var value: Any? = null
        for (part in parts) {
            value = when (value) {
                null -> map[part] ?: ""
                is Map<*, *> -> (value as Map<*, *>)[part] ?: ""
                is List<*> -> ""
                else -> continue
            }
        }
        return value?.toString() ?: ""
    }

    /**
     * Precedence is syncError, then sync, then not synced. Only the presence of a key counts, not
     * its value. The click listener is set on the error icon even while it is hidden, and each
     * bind replaces it with one for the current task.
     */
    private fun bindSyncIcons(
        context: Context,
        imgSynced: ImageView,
        imgNotSynced: ImageView,
        imgSyncError: ImageView,
        task: Map<String, Any?>
    ) {
        when {
            task.containsKey("syncError") -> {
                imgSynced.visibility = View.GONE
                imgNotSynced.visibility = View.GONE
                imgSyncError.visibility = View.VISIBLE
            }
            task.containsKey("sync") -> {
                imgSynced.visibility = View.VISIBLE
                imgNotSynced.visibility = View.GONE
                imgSyncError.visibility = View.GONE
            }
            else -> {
                imgSynced.visibility = View.GONE
                imgNotSynced.visibility = View.VISIBLE
                imgSyncError.visibility = View.GONE
            }
        }
        imgSyncError.setOnClickListener { v -> showSyncErrorDialog(task, context, v) }
    }

    /**
     * A missing syncError key shows the text "null". The callback acts only for BUTTON_NEGATIVE,
     * copying the message with taskId and taskRefId to the clipboard.
     */
    private fun showSyncErrorDialog(item: Map<String, Any?>, context: Context, view: View) {
        val syncErrorMessage = item["syncError"].toString()

        DialogHelper.createYesNoDialog(
            syncErrorMessage,
            context,
            context.getString(R.string.btn_ok),
            context.getString(R.string.copy_to_clipboard),
            { di, i ->
                if (i != DialogInterface.BUTTON_NEGATIVE) return@createYesNoDialog
                val taskId = item["taskId"]
                val taskRefId = item["taskRefId"]
                val textToCopy = "$syncErrorMessage\n\ntaskId: $taskId\ntaskRefId: $taskRefId"

                AppTools.copyToClipboard(context, textToCopy)
            }
        )
    }

    /**
     * For each text, a listItem* key is used whenever it is present, even if empty, and then the
     * task* key is ignored. For example, listItemTitle "" with taskTitle "X" hides the title.
     */
    private fun bindMainRow(holder: MainRowHolder, pos: Int) {
        val item = getItemAt(pos)
        val context = holder.itemView.context

        val imgSynced = holder.itemView.findViewById<ImageView>(ViewIds.imageSynced)
        val imgNotSynced = holder.itemView.findViewById<ImageView>(ViewIds.imageNotSynced)
        val imgSyncError = holder.itemView.findViewById<ImageView>(ViewIds.imageSyncError)

        bindSyncIcons(context, imgSynced, imgNotSynced, imgSyncError, item)

        holder.btnMore.visibility = if (showMore) View.VISIBLE else View.GONE

        val viewCaption = holder.itemView.findViewById<MyTextView>(ViewIds.caption)
        val listItemCaption = if (item.containsKey("listItemCaption")) item["listItemCaption"] else item["taskCaption"]
        if (listItemCaption != null && listItemCaption.toString().isNotEmpty()) {
            // The caption is set as plain text, uppercased with the default locale. The other
            // texts go through toSpanned.
            viewCaption.text = listItemCaption.toString().uppercase(Locale.getDefault())
            viewCaption.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(ViewIds.caption).visibility = View.GONE
        }

        val listItemTitle = if (item.containsKey("listItemTitle")) item["listItemTitle"] else item["taskTitle"]
        if (listItemTitle != null && listItemTitle.toString().isNotEmpty()) {
            holder.itemView.findViewById<MyTextView>(ViewIds.title).text = AppTools.toSpanned(listItemTitle.toString(), true)
            holder.itemView.findViewById<MyTextView>(ViewIds.title).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(ViewIds.title).visibility = View.GONE
        }

        val listItemSubTitle = if (item.containsKey("listItemSubTitle")) item["listItemSubTitle"] else item["taskSubTitle"]
        if (listItemSubTitle != null && listItemSubTitle.toString().isNotEmpty()) {
            holder.itemView.findViewById<MyTextView>(ViewIds.subtitle).text = AppTools.toSpanned(listItemSubTitle.toString(), true)
            holder.itemView.findViewById<MyTextView>(ViewIds.subtitle).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(ViewIds.subtitle).visibility = View.GONE
        }

        val listItemContent = if (item.containsKey("listItemContent")) item["listItemContent"] else item["taskContent"]
        if (listItemContent != null && listItemContent.toString().isNotEmpty()) {
            holder.itemView.findViewById<MyTextView>(ViewIds.content).text = AppTools.toSpanned(listItemContent.toString(), true)
            holder.itemView.findViewById<MyTextView>(ViewIds.content).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(ViewIds.content).visibility = View.GONE
        }

        val listItemSubContent = if (item.containsKey("listItemSubContent")) item["listItemSubContent"] else item["taskSubContent"]
        if (listItemSubContent != null && listItemSubContent.toString().isNotEmpty()) {
            holder.itemView.findViewById<MyTextView>(ViewIds.subContent).text = AppTools.toSpanned(listItemSubContent.toString(), true)
            holder.itemView.findViewById<MyTextView>(ViewIds.subContent).visibility = View.VISIBLE
        } else {
            // INVISIBLE, unlike the GONE used above, keeps the sub-content's space in the row
            // layout.
            holder.itemView.findViewById<MyTextView>(ViewIds.subContent).visibility = View.INVISIBLE
        }

        @Suppress("UNCHECKED_CAST")
        val labelJson = if (item.containsKey("label")) item["label"] else item["taskLabel"]
        val labelContainer = holder.itemView.findViewById<FlexboxLayout>(ViewIds.labelContainer)

        // Recycled rows still hold the previous item's labels, so they are removed before
        // rebuilding.
        labelContainer.removeAllViews()

        // A label value that is not an ArrayList leaves the container visible but empty.
        if (labelJson != null) {
            labelContainer.visibility = View.VISIBLE
            if (labelJson is ArrayList<*>) {
                for (e in labelJson) {
                    var l: Any? = null
                    // Gson maps are turned into a HashMap through a JSON tree. Elements that are
                    // neither a LinkedTreeMap nor a HashMap are skipped.
                    when (e) {
                        is LinkedTreeMap<*, *> -> {
                            val je = gson.toJsonTree(e).asJsonObject
                            @Suppress("UNCHECKED_CAST")
                            l = gson.fromJson(je, HashMap::class.java) as HashMap<String, Any?>
                        }
                        is HashMap<*, *> -> {
                            l = e
                        }
                    }
                    if (l == null) {
                        continue
                    }
                    @Suppress("UNCHECKED_CAST")
                    l = l as HashMap<String, Any?>

                    // Inflated without a parent, so the layout params are set explicitly below.
                    val txtLabel = LayoutInflater.from(holder.itemView.context).inflate(R.layout.component_label, null, false) as MyTextView
                    val bgDrawable = GradientDrawable()
                    bgDrawable.cornerRadius = AppTools.dpToPx(3).toFloat()
                    if (l.containsKey("labelColour") && !l["labelColour"].toString().isBlank()) {
                        var hexColor = l["labelColour"].toString()
                        // Expand shorthand #RGB to #RRGGBB
                        if (hexColor.length == 4) {
                            // Example: "#f0a" becomes "#ff00aa".
                            hexColor = "#${hexColor[1]}${hexColor[1]}${hexColor[2]}${hexColor[2]}${hexColor[3]}${hexColor[3]}"
                        }
                        // An unparsable colour falls back to colorPrimary, the same as a missing
                        // or blank one.
                        try {
                            bgDrawable.setColor(Color.parseColor(hexColor))
                        } catch (e: IllegalArgumentException) {
                            bgDrawable.setColor(ContextCompat.getColor(txtLabel.context, R.color.colorPrimary))
                        }
                    } else {
                        bgDrawable.setColor(ContextCompat.getColor(txtLabel.context, R.color.colorPrimary))
                    }
                    txtLabel.background = bgDrawable
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lp.rightMargin = AppTools.dpToPx(8)
                    lp.topMargin = AppTools.dpToPx(8)
                    txtLabel.layoutParams = lp
                    txtLabel.text = if (l.containsKey("labelName")) l["labelName"].toString() else ""
                    labelContainer.addView(txtLabel)
                }
            }
        } else {
            labelContainer.visibility = View.GONE
        }

        // The listener captures the item and position from this bind, and a tap goes through the
        // isNavigating guard.
        holder.itemView.findViewById<LinearLayout>(ViewIds.rowContainer).setOnClickListener { v ->
            handleMainRowClick(item, holder, pos, v)
        }
    }

    /**
     * Sync icons, fields and the click use the task read fresh by taskId, not the filtered list
     * map.
     */
    private fun bindListRow(holder: ListRowHolder, pos: Int) {
        val item = getItemAt(pos)
        val taskId = item["taskId"].toString()
        val rawTask = ControllerDb.readTask(taskId)
        val context = holder.itemView.context

        bindSyncIcons(context, holder.indicatorSynced, holder.indicatorNotSync, holder.indicatorSyncError, rawTask)

        holder.btnMore.visibility = if (showMore) View.VISIBLE else View.GONE

        // With fewer than three configured paths, the exception stops after the earlier fields are
        // set. With two paths, field3 keeps whatever text the recycled row last had.
        try {
            holder.field1Text.text = resolveField(listFieldReference[0], rawTask)
            holder.field2Text.text = resolveField(listFieldReference[1], rawTask)
            holder.field3Text.text = resolveField(listFieldReference[2], rawTask)
        } catch (_: IndexOutOfBoundsException) { }

        holder.container.setOnClickListener { v ->
            handleListRowClick(rawTask, holder, pos, v)
        }
    }

    /**
     * Every position gets the same type, taken from the stored preference (default 1). Only 2
     * selects the compact list row.
     */
    override fun getItemViewType(position: Int): Int {
        return PrefsStore.getInt2("SHARED_TASK_VIEW_MODE", 1)
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 2) {
            bindListRow(holder as ListRowHolder, position)
        } else {
            bindMainRow(holder as MainRowHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 2) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_main_list, parent, false)
            return ListRowHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_main, parent, false)
        return MainRowHolder(view)
    }

    /**
     * The count refilters items on every call, so it always matches the current query.
     */
    override fun getItemCount(): Int = getFilteredItems().size
}
