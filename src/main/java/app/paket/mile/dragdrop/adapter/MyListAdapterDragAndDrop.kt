/*
 * Displays task maps in a RecyclerView as either card rows or list rows, and supports tap-to-open,
 * flow-based multi-selection, drag reordering and a typed position change. Every position refers
 * to the list that TaskFilter derives from items and searchQuery, and that list is recomputed on
 * each lookup. Card rows read caption, title, content and labels from the item map itself. List
 * rows read a stored task from ControllerDb and fill three fields through dotted paths kept in
 * listFieldReference. Long press and selection taps write isSelectable and isSelected into the
 * item maps, keep selectedCount current and report through TaskListListener. A press on the drag
 * handle turns off the host fragment's swipe refresh and calls DragListListener; a later touch on
 * the row overlay turns it back on only while nothing is selected.
 */
package app.paket.mile.dragdrop.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.paket.common.adapter.BaseRecyclerAdapter
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.listtaskdraganddrop.FListTaskViewDragAndDrop
import app.sync.DialogHelper
import app.sync.DebugLog
import app.sync.PrefsStore
import app.sync.AppTools
import app.sync.TextFormatter
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import com.google.android.flexbox.FlexboxLayout
import app.paket.mile.tools.ControllerDb

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * Shows items filtered by searchQuery, with drag reordering, a position-input dialog and
 * long-press selection by flow.
 */
class MyListAdapterDragAndDrop(
    val items: MutableList<MutableMap<String, Any?>>,
    private var mDragListListener: DragListListener,
    private var mLongTapClickListener: TaskListListener,
    private var onClickGoToTask: TaskNavigator,
    private val canInputPosition: Boolean = false,
    private val listTaskViewDragAndDrop: FListTaskViewDragAndDrop
) : BaseRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Counts the items marked isSelected. A selection tap adds or removes one, and setting up
     * selection from a long press first resets it to 0. enableRefreshWhenIdle turns refresh back
     * on only while this is below 1.
     */
    private var selectedCount = 0
    /**
     * Set to true by a long press, and recomputed on every row tap from whether the tapped map has
     * an isSelectable key. Selection styling is applied during binding only while this is true.
     */
    private var selectionMode = false
    /**
     * Read only at bind time to show or hide the more button; setDragMode is the only writer.
     */
    private var dragMode = false
    /**
     * The setter has its own JVM name so it does not clash with the setSearchQuery override below.
     * A plain assignment does not refresh the rows; setSearchQuery does.
     */
    @set:JvmName("assignSearchQuery") var searchQuery: String = ""
    /**
     * One Gson instance, shared by filtering in getFilteredItems and by the label conversion in
     * bindTaskRow.
     */
    private val gson = Gson()
    /**
     * Dotted paths for the three list-row fields, used by resolveField. It stays empty until a
     * DragListRowHolder finds a usable "list_view_field" organization item.
     */
    var listFieldReference: ArrayList<String> = arrayListOf()

    /**
     * Counts the filtered list, so every position in this adapter indexes the filtered list, not
     * items.
     */
    override fun getItemCount(): Int = getFilteredItems().size

    /**
     * The same value is returned for every position. Both onCreateViewHolder and onBindViewHolder
     * treat 2 as the list layout and any other value as the card layout.
     */
    override fun getItemViewType(position: Int): Int {
        //kembalikan  nilai 1 untuk tampilan kartu dan nilai 2 untuk tampilan daftar
        val tipetampilan: Int = PrefsStore.getInt2("SHARED_TASK_VIEW_MODE", 1)
        return tipetampilan
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast depends on the holder having been created for the same view type that this call
        // reads now.
        if (getItemViewType(position) == 2) {
            bindDragListRow(holder as DragListRowHolder, position)
        } else {
            bindTaskRow(holder as DragRowHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only 2 picks the list layout, so a stored 1, 0 or 3 all give card rows.
        if (viewType == 2) {
            // tampilan daftar
            return DragListRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_main_drag_and_drop_list, parent, false))
        } else {
            // tampilan kartu
            return DragRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_main_drag_and_drop, parent, false))
        }
    }


    /**
     * Holds the card-row views. Drag-control visibility is decided once, when the holder is
     * created, not on each bind.
     */
    inner class DragRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val btnDrag: ImageView = itemView.findViewById(R.id.btnDrag)
        val btnInputTaskPosition: MyTextView = itemView.findViewById(R.id.tvp1positionInput)
        /**
         * adapterPosition is read when the click happens, so the button opens whichever item
         * occupies the row at that moment, even after moves.
         */
        val btnMore: ImageView = itemView.findViewById<ImageView>(R.id.btnMore).apply {
            isClickable = true
            setOnClickListener {
                openTaskAt(context, adapterPosition)
            }
        }
        /**
         * Card-row background. bindTaskRow resets it to white, and selection styling tints it.
         */
        val parentRowMainHorizontal: LinearLayout = itemView.findViewById(R.id.homeRowHorizontal)
        /**
         * Secondary card row. bindTaskRow hides it, and selection styling uses it as the disable
         * layer.
         */
        val parentRowMainHorizontal2: LinearLayout = itemView.findViewById(R.id.homeRowHorizontal2)


        /**
         * Runs for each newly created card holder, reading the organization setting each time.
         */
        init {
            applyDragVisibility(btnDrag, btnInputTaskPosition)
        }
    }


    /**
     * Binds a list row from the stored task rather than from the item map, so all three fields and
     * the flow come from ControllerDb.
     */
    private fun bindDragListRow(holder: DragListRowHolder, position: Int) {
        val map = getItemMap(position)
        // The stored task is looked up by the item's taskId on every bind.
        val fullTask = ControllerDb.readTask(map["taskId"].toString()) as MutableMap<String, Any?>
        // Here the flow comes from the stored task; card rows take it from the item map instead.
        val currentFlow = fullTask["flow"]

        // Shows the position as a 1-based number, e.g. position 0 shows "1".
        setPositionText(holder.btnInputPosition, position)
        // The more button is shown only while drag mode is on.
        holder.btnMore.visibility = if (dragMode) View.VISIBLE else View.GONE

        try {
            // Each path is resolved against the stored task; e.g. "customer.name" reads
            // fullTask["customer"]["name"].
            holder.firstFieldView.text = resolveField(listFieldReference[0], fullTask)
            holder.secondFieldView.text = resolveField(listFieldReference[1], fullTask)
            holder.thirdFieldView.text = resolveField(listFieldReference[2], fullTask)
        } catch (ignored: IndexOutOfBoundsException) {
            // listFieldReference kurang dari 3 elemen, kolom sisanya tidak diisi
        }

        // Long tap row: seleksi semua item dengan flow yang sama
        holder.viewParentRow.setOnLongClickListener {
            // Returning true consumes the long press, so the click listener does not also fire.
            selectFlowItems(map, currentFlow.toString(), holder.itemView)
            true
        }

        // Tap row: buka detail task
        holder.viewParentRow.setOnClickListener { context: View ->
            handleRowClick(context.context, holder.itemView, map)
        }

        // Tap position input: tampilkan dialog ubah posisi
        holder.btnInputPosition.setOnClickListener { context: View ->
            showChangePositionDialog(context.context, fullTask, position)
        }

        // Drag handle: intercept touch langsung untuk memulai drag
        holder.btnDrag.setOnTouchListener { _, event ->
            startDragOnTouch(event, holder)
            // Returning false leaves the touch unconsumed, so the views under it still receive it
            // after the drag starts.
            false
        }

        // Lapisan overlay di atas row untuk mengaktifkan kembali SwipeRefresh saat sentuh
        holder.touchOverlay.setOnTouchListener { _, _ ->
            enableRefreshWhenIdle()
            // Not consuming the touch lets row clicks and long presses still work through the
            // overlay.
            false
        }

        // Items without an isSelectable key are left as they are, even while selection mode is on.
        if (selectionMode) {
            applySelectionStyle(
                map,
                holder.viewParentRow,
                holder.layerDisable,
                holder.dividerView,
                holder.btnDrag,
                holder.btnInputPosition
            )
        }
    }

    /**
     * Binds a card row from the item map. Holders are recycled, so the shared pieces are reset to
     * a neutral state before they are filled again.
     */
    private fun bindTaskRow(holder: DragRowHolder, position: Int) {
        val map = getItemMap(position)
        val currentFlow = map["flow"]

        setPositionText(holder.btnInputTaskPosition, position)
        // Clears any selection tint left over from an earlier bind of this holder.
        holder.parentRowMainHorizontal.setBackgroundColor(Color.parseColor("#ffffff"))
        holder.btnMore.visibility = if (dragMode) View.VISIBLE else View.GONE

        // The secondary row and the label chips are hidden and emptied first, so labels from
        // another item never carry over.
        holder.parentRowMainHorizontal2.visibility = View.GONE
        val flowLayout = holder.itemView.findViewById<FlexboxLayout>(R.id.flowLayout)
        flowLayout.visibility = View.GONE
        holder.itemView.findViewById<FlexboxLayout>(R.id.flowLayout).removeAllViews()


        // Caption label
        val caption = if (map.containsKey("listItemCaption")) map["listItemCaption"] else map["taskCaption"]
        // The listItem* key wins whenever it is present, even with a null value. For example,
        // listItemCaption=null together with taskCaption="X" hides the caption.
        if (caption != null && caption.toString().isNotEmpty()) {
            val tvCaption = holder.itemView.findViewById<MyTextView>(R.id.tvP1Caption)
            // Only the caption is uppercased, using the device locale; the other labels go through
            // AppTools.toSpanned.
            tvCaption.text = caption.toString().uppercase(Locale.getDefault())
            tvCaption.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(R.id.tvP1Caption).visibility = View.GONE
        }

        // Judul label
        val title = if (map.containsKey("listItemTitle")) map["listItemTitle"] else map["taskTitle"]
        if (title != null && title.toString().isNotEmpty()) {
            val tvTitle = holder.itemView.findViewById<MyTextView>(R.id.tvP1Title)
            tvTitle.text = AppTools.toSpanned(title.toString(), true)
            tvTitle.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(R.id.tvP1Title).visibility = View.GONE
        }

        // Subjudul label
        val subTitle = if (map.containsKey("listItemSubTitle")) map["listItemSubTitle"] else map["taskSubTitle"]
        if (subTitle != null && subTitle.toString().isNotEmpty()) {
            val tvSubTitle = holder.itemView.findViewById<MyTextView>(R.id.tvP1SubTitle)
            tvSubTitle.text = AppTools.toSpanned(subTitle.toString(), true)
            tvSubTitle.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(R.id.tvP1SubTitle).visibility = View.GONE
        }

        // Konten label
        val content = if (map.containsKey("listItemContent")) map["listItemContent"] else map["taskContent"]
        if (content != null && content.toString().isNotEmpty()) {
            val tvContent = holder.itemView.findViewById<MyTextView>(R.id.tvP1Content)
            tvContent.text = AppTools.toSpanned(content.toString(), true)
            tvContent.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(R.id.tvP1Content).visibility = View.GONE
        }

        // Subkonten label
        val subContent = if (map.containsKey("listItemSubContent")) map["listItemSubContent"] else map["taskSubContent"]
        if (subContent != null && subContent.toString().isNotEmpty()) {
            val tvSubContent = holder.itemView.findViewById<MyTextView>(R.id.tvP1SubContent)
            tvSubContent.text = AppTools.toSpanned(subContent.toString(), true)
            tvSubContent.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyTextView>(R.id.tvP1SubContent).visibility = View.GONE
        }

        // Bagian untuk Flow Layout
        val labelData: Any? = if (map.containsKey("label")) {
            map.get("label")
        } else {
            map.get("taskLabel")
        }
        // Labels come from "label" when that key exists, otherwise from "taskLabel".
        if (labelData != null){
            // Only an ArrayList produces chips. An empty list still makes the flow layout visible,
            // just with no chips in it.
            if (labelData is ArrayList<*>){
                // Tampilkan jika valid ArrayList
                holder.itemView.findViewById<FlexboxLayout>(R.id.flowLayout).visibility = View.VISIBLE
                for (item in labelData as Iterable<*>) {
                    // LinkedTreeMap diubah menjadi HashMap lewat JSON
                    val converted = if (item is LinkedTreeMap<*, *>) {
                        // Gson parses nested objects as LinkedTreeMap, so each one is
                        // round-tripped through a JSON tree to obtain a HashMap for the when
                        // branch below.
                        val json = gson.toJsonTree(item).asJsonObject
                        gson.fromJson(json, HashMap::class.java) as HashMap<String, Any?>
                    } else item
                    // Entries that are not maps after conversion are skipped and add no chip.
                    when (converted) {
                        is HashMap<*, *> -> run {
                            val inflater = LayoutInflater.from(holder.itemView.context)
                            // The chip is inflated without a parent, so its layout params are set
                            // explicitly below.
                            val labelView = inflater.inflate(R.layout.component_label, null, false) as MyTextView

                            val shape = GradientDrawable()
                            shape.cornerRadius = AppTools.dpToPx(3).toFloat()

                            val rawColour = converted["labelColour"]
                            // A key that is present but holds null gives "null", which is not
                            // blank. That value then fails to parse, and the chip falls back to
                            // colorPrimary.
                            val hasColour = converted.containsKey("labelColour") && rawColour.toString().isNotBlank()

                            if (hasColour) {
                                var colour = rawColour.toString()
                                // Expands short hex colours, e.g. "#abc" becomes "#aabbcc".
                                // Color.parseColor would reject the short form.
                                if (colour.length == 4) {
                                    colour = "#" + colour[1] + colour[1] + colour[2] + colour[2] + colour[3] + colour[3]
                                }
                                try {
                                    shape.setColor(Color.parseColor(colour))
                                } catch (ignored: IllegalArgumentException) {
                                    // An unparseable colour string falls back to the theme's
                                    // primary colour instead of failing the bind.
                                    shape.setColor(ContextCompat.getColor(labelView.context, R.color.colorPrimary))
                                }
                            } else {
                                shape.setColor(ContextCompat.getColor(labelView.context, R.color.colorPrimary))
                            }

                            labelView.background = shape

                            // Each chip gets 8dp of margin to its right and top, so wrapped chips
                            // stay spaced in the flexbox.
                            val params = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                rightMargin = AppTools.dpToPx(8)
                                topMargin = AppTools.dpToPx(8)
                            }
                            labelView.layoutParams = params
                            // A chip without labelName still appears, with empty text.
                            labelView.text = if (converted.containsKey("labelName")) converted["labelName"].toString() else ""

                            holder.itemView.findViewById<FlexboxLayout>(R.id.flowLayout).addView(labelView)
                        }
                        else -> null
                    }
                }
            }else{
                // A label value that is not a list, such as a string, shows no chips.
                flowLayout.visibility = View.GONE
            }
        }else{
            flowLayout.visibility = View.GONE
        }


        // Tap row: buka detail task
        holder.itemView.findViewById<View>(R.id.homeRowHorizontal).setOnClickListener { context ->
            handleRowClick(context.context, holder.itemView, map)
        }

        // Tap position input: tampilkan dialog ubah posisi
        holder.itemView.findViewById<View>(R.id.tvp1positionInput).setOnClickListener { context ->
            showChangePositionDialog(context.context, map, position)
        }

        // Drag handle: intercept touch langsung untuk memulai drag
        holder.itemView.findViewById<ImageView>(R.id.btnDrag).setOnTouchListener { _, event ->
            startDragOnTouch(event, holder)
            // Not consumed, just as for list rows, so the handle's touch still reaches the views
            // under it.
            false
        }

        // Lapisan overlay di atas row untuk mengaktifkan kembali SwipeRefresh saat sentuh
        holder.itemView.findViewById<LinearLayout>(R.id.homeSwipeLayout).setOnTouchListener { _, _ ->
            enableRefreshWhenIdle()
            false
        }

        // Long tap row: seleksi semua item dengan flow yang sama
        holder.itemView.findViewById<LinearLayout>(R.id.homeRowHorizontal).setOnLongClickListener {
            // The flow here is the item map's own value, turned into a string.
            selectFlowItems(map, currentFlow.toString(), holder.itemView)
            true
        }

        // Card rows pass no divider, so applySelectionStyle shows selection as a background tint,
        // and the secondary row acts as the disable layer.
        if (selectionMode) {
            applySelectionStyle(
                map,
                holder.parentRowMainHorizontal,
                holder.parentRowMainHorizontal2,
                null,
                holder.btnDrag,
                holder.btnInputTaskPosition
            )
        }
    }

    // Salin LinkedTreeMap menjadi HashMap, lalu proses setiap nilai String dengan TextFormatter
    private fun getItemMap(position: Int): HashMap<String, Any?> {
        // The position indexes the filtered list, matching getItemCount.
        val raw = getFilteredItems()[position]
        val map: HashMap<String, Any?>
        // Gson maps are copied into a new HashMap, so later edits to this map stay out of that
        // list entry.
        if (raw is LinkedTreeMap<*, *>) {
            map = HashMap()
            map.putAll(raw)
        } else {
            // A HashMap entry is used as it is, so the string rewrite below writes into that entry
            // itself.
            map = raw as HashMap<String, Any?>
        }
        // Only String values are passed through TextFormatter.convertLineBreaks; other values are
        // kept unchanged.
        map.keys.forEach { key ->
            val value = map[key]
            if (value is String) {
                map[key] = TextFormatter.convertLineBreaks(value).toString()
            }
        }
        return map
    }

    /**
     * Walks a dotted path through nested maps. For example, "a.b" with {a:{b:7}} gives "7", and
     * "a.b" with {a:5} gives "5", because the scalar stops the walk. A missing key at any step
     * gives "". A list on the way also gives "".
     */
    private fun resolveField(path: String, fullData: Map<String, Any?>): String {
        var current: Any? = null
        val parts = path.split(".")
        for (part in parts) {
            // current is null only on the first part, because missing values are replaced by ""
            // rather than null.
            current = if (current == null) {
                fullData[part] ?: ""
            } else if (current is Map<*, *>) {
                current[part] ?: ""
            } else if (current is List<*>) {
                ""
            } else {
                // After a scalar (including the "" from a missing key), the remaining parts are
                // skipped and the value stays as it is.
                continue
            }
        }
        return current?.toString() ?: ""
    }

    /**
     * Computed anew on each call, so positions hold only while searchQuery and items are
     * unchanged.
     */
    private fun getFilteredItems(): List<MutableMap<String, Any?>> {
        return TaskFilter.filterTasks(gson, searchQuery, items)
    }

    /**
     * Renamed on the JVM because the searchQuery property already generates a getSearchQuery
     * getter.
     */
    @JvmName("searchQueryText") private fun getSearchQuery(): String {
        return searchQuery
    }

    /**
     * Renamed on the JVM because the items property already generates a getItems getter.
     */
    @JvmName("listItems") private fun getItems(): List<MutableMap<String, Any?>> {
        return items
    }

    private fun startDragOnTouch(event: MotionEvent, holder: RecyclerView.ViewHolder) {
        // Only the initial press starts a drag; later move and up events are ignored here.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Swipe refresh stays off from this press onward, until enableRefreshWhenIdle turns it
            // back on.
            setSwipeRefreshEnabled(false)
            mDragListListener.onStartDrag(holder)
        }
    }

    /**
     * Opens the task at a filtered position for the more button. Unlike row taps, it skips the
     * strict and selection checks.
     */
    private fun openTaskAt(context: Context, position: Int) {
        val map = getFilteredItems()[position]
        // Strings are rewritten in place on the filtered entry, with no copy first.
        map.keys.forEach { key ->
            val value = map[key]
            if (value is String) {
                map[key] = TextFormatter.convertLineBreaks(value).toString()
            }
        }
        // A HashMap is passed as it is; any other map is copied. The extra true flag is passed
        // only from this path.
        onClickGoToTask.goToTask(context, map as? HashMap<String, Any?> ?: HashMap<String, Any?>(map), true)
    }

    private fun handleRowClick(
        context: Context,
        view: View,
        map: MutableMap<String, Any?>
    ) {
        // A tap on any item that has an isSelectable key keeps selection mode on, and a tap on one
        // without it ends selection mode.
        selectionMode = map.containsKey("isSelectable")

        if (!selectionMode) {
            // The lookup is in the full items by map equality, not in the filtered list. The
            // first item always opens. The last item is blocked whenever it is strict. A strict
            // item in between is blocked only if some earlier item is strict. When there is one
            // item, the index-0 branch wins. When the item is not found, the index is -1 and
            // hasStrictAbove(-1) is false.
            val adapterPos = items.indexOf(map)
            when {
                adapterPos == 0 -> onClickGoToTask.goToTask(context, map as HashMap<String, Any?>)
                adapterPos == items.size - 1 -> {
                    val isStrict = map["isStrict"]?.toString()
                    val strict = isStrict?.toBoolean() ?: false
                    if (strict) {
                        AppTools.showErrorSnackbar(view, "Please finish all task above this.")
                    } else {
                        onClickGoToTask.goToTask(context, map as HashMap<String, Any?>)
                    }
                }
                else -> {
                    DebugLog.logDebug(
                        "MyListAdapterDragAndDrop",
                        "onBindViewHolder|setOnClickListener",
                        "adapterPos > 0"
                    )
                    val isStrict = map["isStrict"]?.toString()
                    val strict = isStrict?.toBoolean() ?: false
                    if (strict) {
                        if (hasStrictAbove(adapterPos)) {
                            AppTools.showErrorSnackbar(view, "Please finish all task above this.")
                        } else {
                            onClickGoToTask.goToTask(context, map as HashMap<String, Any?>)
                        }
                    } else {
                        onClickGoToTask.goToTask(context, map as HashMap<String, Any?>)
                    }
                }
            }
        } else if (map["isSelectable"] == true) {
            // Only isSelected is changed; isSelectable stays as the long press set it.
            val newState = mutableMapOf<String, Any?>()
            // Deselecting needs no database check and always lowers the count by one.
            if (map["isSelected"] == true) {
                newState["isSelected"] = false
                map.putAll(newState)
                selectedCount--
                mLongTapClickListener.onSelectionChanged(selectedCount, selectionMode, items)
                notifyDataSetChanged()
            } else {
                // Selecting needs the stored task to still have a non-null flow; otherwise the
                // user is asked to refresh and nothing changes.
                val fullTask = ControllerDb.readTask(map["taskId"].toString())
                if (fullTask.containsKey("flow") && fullTask["flow"] != null) {
                    newState["isSelected"] = true
                    map.putAll(newState)
                    selectedCount++
                    mLongTapClickListener.onSelectionChanged(selectedCount, selectionMode, items)
                    notifyDataSetChanged()
                } else {
                    AppTools.showErrorSnackbar(
                        view,
                        "Task tidak valid, Harap pull refresh untuk memperbarui data"
                    )
                }
            }
        }
    }

    /**
     * fullTask is the row's item map; the stored task is read separately below.
     */
    private fun selectFlowItems(
        fullTask: MutableMap<String, Any?>,
        currentFlow: String,
        view: View
    ) {
        val taskId = fullTask["taskId"]
        // The stored task is the one checked for a flow, because the row map may be stale.
        val freshTask = ControllerDb.readTask(taskId.toString())

        // Selection mode is switched on before validation, so it stays on even when the task turns
        // out to be invalid.
        selectionMode = true
        if (freshTask.containsKey("flow") && freshTask["flow"] != null) {
            // If selection was already set up (the key exists), nothing is rebuilt. The listener
            // is notified again only when this row is selectable.
            if (fullTask.containsKey("isSelectable")) {
                if (fullTask["isSelectable"] == true) {
                    mLongTapClickListener.onSelectionChanged(selectedCount, selectionMode, items)
                }
            } else {
                // The whole list is rebuilt, and only the pressed item starts out selected, so
                // selectedCount ends at 1 when its taskId is found.
                selectedCount = 0
                val listSize = items.size - 1
                for (i in 0..listSize) {
                    val task = items[i]
                    val flow = task["flow"]
                    val itemId = task["taskId"]
                    val partialNewState = mutableMapOf<String, Any?>()

                    // Example: pressing task 7 with flow "A" marks task 7 as selected, other "A"
                    // items as selectable but unselected, and "B" items as not selectable.
                    if (taskId == itemId) {
                        partialNewState["isSelectable"] = true
                        partialNewState["isSelected"] = true
                        selectedCount++
                        mLongTapClickListener.onSelectionChanged(selectedCount, selectionMode, items)
                    } else if (flow != currentFlow) {
                        // The flow is compared by equality against its string form, so a stored
                        // flow matches only if it equals that string.
                        partialNewState["isSelectable"] = false
                        partialNewState["isSelected"] = false
                    } else {
                        partialNewState["isSelectable"] = true
                        partialNewState["isSelected"] = false
                    }

                    // The flags are written straight into the items entries, not into copies from
                    // the filtered list.
                    items[i].putAll(partialNewState)
                }
                // A full refresh is needed because every row's styling may have changed.
                notifyDataSetChanged()
            }
        } else {
            AppTools.showErrorSnackbar(
                view,
                "Task tidak valid, Harap pull refresh untuk memperbarui data"
            )
        }
    }

    /**
     * Called on every overlay touch. It looks up the SwipeRefreshLayout in the host fragment's
     * view; requireView throws if the fragment has no view.
     */
    private fun enableRefreshWhenIdle() {
        val swipeLayout = listTaskViewDragAndDrop.requireView().findViewById<SwipeRefreshLayout>(R.id.taskViewSwipeRefreshLayout)
        // Refresh comes back only when it is currently off and no item is selected. While any item
        // is selected, touches leave it off.
        if (!swipeLayout.isEnabled && selectedCount < 1) {
            setSwipeRefreshEnabled(true)
        }
    }

    private fun setSwipeRefreshEnabled(enabled: Boolean) {
        listTaskViewDragAndDrop.setRefreshEnabled(enabled)
    }

    /**
     * Reports whether any item before adapterPos has isStrict parsing to true. For example, with
     * adapterPos=2, items[0].isStrict="false" and items[1].isStrict=true, it returns true. With
     * adapterPos=0 it returns false.
     */
    private fun hasStrictAbove(adapterPos: Int): Boolean {
        var anyStrictAbove = false
        for ((index, item) in items.withIndex()) {
            if (index < adapterPos) {
                anyStrictAbove = when {
                    !item.containsKey("isStrict") -> anyStrictAbove
                    // parseBoolean accepts "true" in any case; any other text, including "null",
                    // counts as false.
                    java.lang.Boolean.parseBoolean(item["isStrict"].toString()) -> true
                    else -> anyStrictAbove
                }
            }
        }
        return anyStrictAbove
    }

    /**
     * Reorders by a chain of adjacent swaps, and each swap is also passed to
     * AppTools.swapTaskOrder, with "0" when moving down and "1" when moving up. For example,
     * from=1, to=3 swaps (1,2) then (2,3), and from=3, to=1 swaps (3,2) then (2,1). When from
     * equals to, nothing is swapped but notifyItemMoved is still called. The result is always
     * true.
     */
    override fun moveItem(
        from: Int,
        to: Int
    ): Boolean {
        // Both indexes must lie inside the filtered list; otherwise nothing moves, nothing is
        // notified, and the result is still true.
        if (from < getFilteredItems().size && to < getFilteredItems().size) {
            if (from < to) {
                var i = from
                while (i < to) {
                    // In the downward chain, a step that goes out of range is skipped and the
                    // chain continues.
                    try {
                        Collections.swap(getFilteredItems(), i, i + 1)
                        AppTools.swapTaskOrder(
                            getFilteredItems()[i] as Map<String, Any>,
                            getFilteredItems()[i + 1] as Map<String, Any>,
                            "0"
                        )
                    } catch (ignored: IndexOutOfBoundsException) {
                    }
                    i++
                }
            } else if (to + 1 <= from) {
                // The upward chain has no catch, so an out-of-range step here propagates.
                var i = from
                while (true) {
                    Collections.swap(getFilteredItems(), i, i - 1)
                    AppTools.swapTaskOrder(
                        getFilteredItems()[i] as Map<String, Any>,
                        getFilteredItems()[i - 1] as Map<String, Any>,
                        "1"
                    )
                    // The stop check comes after the swap, so the last swap is (to+1, to).
                    if (i == to + 1) break
                    i--
                }
            }
            // One move notification covers the whole chain, because the net effect moves a single
            // row from from to to.
            notifyItemMoved(from, to)
        }
        return true
    }

    private fun showChangePositionDialog(
        context: Context,
        map: MutableMap<String, Any?>,
        position: Int
    ) {
        // The input starts at the row's 1-based position. The title is taskTitle, then
        // taskCaption, then empty.
        DialogHelper.showInputDialog(
            context = context,
            label = context.getString(R.string.label_title_dialog_change_position_task),
            value = (position + 1).toString(),
            dialogTitle = map["taskTitle"]?.toString()
                ?: map["taskCaption"]?.toString() ?: "",
            buttonsText = arrayOf(context.getString(R.string.label_move), context.getString(R.string.cancel)),
            buttonsColorId = 2,
            validator = object : DialogHelper.InputValidator {
                // Returning false marks the input as rejected; true accepts it, whether or not the
                // position changed.
                override fun validate(userInputDialogEditText: MyEditText): Boolean {
                    var valid = true
                    try {
                        val newPosition = userInputDialogEditText.text.toString().toInt()
                        // The input is 1-based, so with 5 filtered items the accepted range is
                        // 1..5, and 0 or 6 are rejected.
                        if (newPosition > getFilteredItems().size || newPosition < 1) {
                            // A range failure is raised as NumberFormatException so that it shares
                            // the non-numeric input path below.
                            throw NumberFormatException("Input value exceed list item numbers")
                        }
                        // Entering the current position is accepted without reordering or
                        // refreshing.
                        if (newPosition != position + 1) {
                            // Converted to 0-based, e.g. moving from row 0 with input 3 calls
                            // reorderTask(context, 0, 2, filtered list).
                            AppTools.reorderTask(context, position, newPosition - 1, getFilteredItems())
                            notifyDataSetChanged()
                        }
                    } catch (ignored: NumberFormatException) {
                        // The toast appears only when a current activity exists; the input is
                        // rejected either way.
                        PaketDriverV2App.currentActivity?.applicationContext?.let { appContext ->
                            AppTools.showToast(appContext, "Invalid input value")
                        }
                        valid = false
                    }
                    return valid
                }
            }
        )
    }

    override fun setSearchQuery(query: String) {
        // Changing the query can change every filtered position, so all rows are rebound.
        searchQuery = query
        notifyDataSetChanged()
    }

    /**
     * Only stores the flag. Rows already on screen change only when they are next bound.
     */
    fun setDragMode(dragMode: Boolean) {
        this.dragMode = dragMode
    }

    private fun setPositionText(
        tv: MyTextView,
        position: Int
    ) {
        // Converts the 0-based adapter position to the 1-based number shown to the user.
        tv.text = (position + 1).toString()
    }

    /**
     * Styles a row for selection mode. Drag controls are hidden for every item that has an
     * isSelectable flag. Selected rows are marked with the divider when one is given, otherwise
     * with a background tint.
     */
    private fun applySelectionStyle(
        map: Map<String, Any?>,
        rowHorizontal: ViewGroup,
        disableLayer: View,
        divider: View?,
        dragButton: ImageView,
        positionInput: MyTextView
    ) {
        // An item without isSelectable is not restyled at all.
        if (map.containsKey("isSelectable")) {
            // Non-selectable rows are covered by the disable layer.
            if (map["isSelectable"] == false) {
                disableLayer.visibility = View.VISIBLE
                dragButton.visibility = View.GONE
                positionInput.visibility = View.GONE
            } else if (map["isSelectable"] == true) {
                disableLayer.visibility = View.GONE
                dragButton.visibility = View.GONE
                positionInput.visibility = View.GONE
                if (map.containsKey("isSelected")) {
                    if (map["isSelected"] == true) {
                        // List rows pass a divider, and card rows pass null and get the tint.
                        if (divider != null) {
                            divider.visibility = View.VISIBLE
                        } else {
                            rowHorizontal.setBackgroundColor(Color.parseColor("#6803A9F4"))
                        }
                    } else {
                        if (divider != null) {
                            divider.visibility = View.GONE
                        } else {
                            rowHorizontal.setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                    }
                }
            }
        }
    }

    /**
     * The organization's item takes precedence over the organization data in prefs. Only "true", in
     * any case, shows a control. With canInputPosition the position input replaces the drag handle;
     * without it, the position input's visibility is left unchanged. An empty string leaves both
     * views as inflated.
     */
    private fun applyDragVisibility(dragButton: ImageView, positionInput: MyTextView) {
        // The organization item is read as a string first; the prefs JSON is used only when that
        // item is null.
        val taskDraggable = ControllerDb.readItemOrganization("task_draggable")?.toString()
            ?: JSONObject(
                PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "").ifEmpty { "{}" }
            )
                .let {
                    // An empty prefs string becomes "{}", so a missing setting gives null rather
                    // than a parse error.
                    if (it.has("task_draggable")) {
                        it.getString("task_draggable")
                    } else {
                        null
                    }
                }

        // No setting anywhere hides both controls.
        if (taskDraggable == null) {
            dragButton.visibility = View.GONE
            positionInput.visibility = View.GONE
        } else if (taskDraggable.isNotEmpty()) {
            when {
                // Example: "TRUE" with canInputPosition hides the handle and shows the number
                // input.
                taskDraggable.lowercase(Locale.getDefault()) == "true" -> {
                    if (canInputPosition) {
                        dragButton.visibility = View.GONE
                        positionInput.visibility = View.VISIBLE
                    } else {
                        dragButton.visibility = View.VISIBLE
                    }
                }
                else -> {
                    dragButton.visibility = View.GONE
                    positionInput.visibility = View.GONE
                }
            }
        }
    }

    override fun onItemReleased(position: Int) {
    }

    /**
     * Holds the list-row views. Its creation also loads the adapter-wide field paths, so every new
     * holder can replace listFieldReference.
     */
    inner class DragListRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewParentRow: ConstraintLayout = itemView.findViewById(R.id.viewParentRow)
        val btnDrag: ImageView = itemView.findViewById(R.id.dragButton)
        val btnInputPosition: MyTextView = itemView.findViewById(R.id.positionInput)
        val btnMore: ImageView = itemView.findViewById(R.id.moreButton)
        val layerDisable: View = itemView.findViewById(R.id.layerDisable)
        val firstFieldView: MyTextView = itemView.findViewById(R.id.firstFieldView)
        val secondFieldView: MyTextView = itemView.findViewById(R.id.secondFieldView)
        val thirdFieldView: MyTextView = itemView.findViewById(R.id.thirdFieldView)
        val touchOverlay: View = itemView.findViewById(R.id.touchOverlay)
        val dividerView: View = itemView.findViewById(R.id.dividerView)

        init {
            // Drag-control visibility is fixed at creation, as for card rows.
            applyDragVisibility(btnDrag, btnInputPosition)
            // Pakai daftar field hanya jika tidak kosong dan elemen pertamanya String
            val fieldRef = ControllerDb.readItemOrganization("list_view_field")
                ?.let { raw ->
                    val list = raw as ArrayList<*>
                    // The cast is done before the check, so a non-list value would throw rather
                    // than be skipped.
                    raw.takeIf { list.isNotEmpty() && list[0] is String }
                }
            // When no usable list is found, the previous paths are kept, starting from the initial
            // empty list.
            if (fieldRef != null) {
                listFieldReference = fieldRef as ArrayList<String>
            }

            btnMore.isClickable = true
            // The position is read when the click happens, so the button follows the row after it
            // moves.
            btnMore.setOnClickListener { context ->
                val pos = adapterPosition
                openTaskAt(context.context, pos)
            }
        }
    }
}
