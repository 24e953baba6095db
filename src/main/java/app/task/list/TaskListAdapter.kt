/*
 * Turns a list of task maps into RecyclerView rows. One row type serves every item, chosen by the
 * fixed TaskStatus: DONE builds DoneViewHolder rows with sync-state icons, and any other status
 * builds DragViewHolder rows. Each bind reads its row through getItem, fills five text fields
 * preferring "listItem…" keys over "task…" keys, and rebuilds coloured label chips from a list of
 * label maps. A row click goes through a companion function back into handleDoneItemClick or
 * handleDragItemClick, which apply the "isStrict" ordering rules and then either call
 * TaskNavigator or show an error snackbar. The sync-error icon opens a dialog that can copy the
 * error and task ids to the clipboard.
 */
package app.task.list

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.AppConfig
import app.paket.mile.ViewIds
import app.paket.mile.R
import app.paket.mile.customview.MyTextView
import com.google.android.flexbox.FlexboxLayout
import app.paket.mile.tools.TaskStatus
import app.sync.DialogHelper
import app.sync.DebugLog
import app.sync.AppTools
import app.sync.TextFormatter
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import app.paket.common.adapter.BaseRecyclerAdapter
import java.util.Locale

/**
 * Every row has the same layout, fixed by taskStatus at construction, and navigator receives the
 * open requests. Positions captured at bind time are later used by index against this same items
 * list by getItem and the click rules.
 */
class TaskListAdapter(
    private val items: List<Map<String, Any?>>,
    private val taskStatus: TaskStatus,
    private val navigator: TaskNavigator
) : BaseRecyclerAdapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = items.size

    /**
     * The cast matches only because onCreateViewHolder makes the same taskStatus test; a DONE
     * adapter handed a DragViewHolder would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (taskStatus == TaskStatus.DONE) {
            bindDoneItem(holder as DoneViewHolder, position)
        } else {
            bindDragItem(holder as DragViewHolder, position)
        }
    }

    /**
     * viewType is ignored: the single taskStatus decides the layout, so one adapter never mixes
     * the two row kinds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (taskStatus == TaskStatus.DONE) {
            val layout = R.layout.row_main
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            DoneViewHolder(view)
        } else {
            val layout = R.layout.row_main_drag_and_drop
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            DragViewHolder(view)
        }
    }

    /**
     * Returns a map whose String values have passed through TextFormatter.convertLineBreaks;
     * values of other types are left as they are.
     */
    fun getItem(position: Int): Map<String, Any?> {
        val value = items[position]
        // A Gson LinkedTreeMap is copied into a fresh HashMap, so the rewrite below leaves the
        // stored entry untouched.
        val hashMap = if (value is LinkedTreeMap<*, *>) {
            val map = HashMap<String, Any?>()
            map.putAll(value)
            map
        } else {
            // Any entry that is not a LinkedTreeMap must be a HashMap or this throws
            // ClassCastException. This branch hands back the stored map itself, so the conversion
            // below writes into items directly and runs again on each later bind of that row.
            value as HashMap<String, Any?>
        }
        // Only values of existing keys are replaced, which is not a structural change, so
        // assigning while iterating the key set does not throw ConcurrentModificationException.
        hashMap.keys.forEach { key ->
            val itemValue = hashMap[key]
            if(itemValue is String) {
                hashMap[key] = "${TextFormatter.convertLineBreaks(itemValue)}"
            }
        }
        return hashMap
    }

    /**
     * True when any row before position has an "isStrict" value whose text is "true" in any letter
     * case. A Boolean true and the String "true" both count, while "yes" or 1 do not. The whole
     * list is scanned with no early exit, and taskStatus is not consulted, so a strict row that is
     * already done still counts. Example: flags [false, true, false, false] give false for
     * position 1 and true for positions 2 and 3; position 0 is always false.
     */
    fun hasStrictTaskBefore(position: Int): Boolean {
        var isStrictTaskBefore = false
        items.forEachIndexed { index, item ->
            if (index < position && item.containsKey("isStrict") && "${item["isStrict"]}".toBoolean()) {
                isStrictTaskBefore = true
            }
        }
        return isStrictTaskBefore
    }

    /**
     * Click rules for DONE rows. Position 0 always opens. For other in-range positions the raw
     * stored map decides: a strict row opens only if its taskStatus is not "ongoing", and a
     * non-strict row is blocked only when row 0 is strict, still "ongoing" and
     * AppConfig.disableStrict is false. Out-of-range positions do nothing. clickedOngoingTask is
     * the copy from getItem, which is always a HashMap, so the casts hold.
     */
    fun handleDoneItemClick(context: Context, clickedOngoingTask: Map<String, Any?>, holder: DoneViewHolder, position: Int) {
        if (position == 0) {
            navigator.openDoneTask(context, clickedOngoingTask as HashMap<String, Any?>)
        } else if (items.isNotEmpty() && position >= 0 && position < items.size) {
            val clickedDoneTask = items[position] // clicked Task

            // check if clicked done Task is strict or not
            if (clickedDoneTask.containsKey("isStrict") && "${clickedDoneTask["isStrict"]}".toBoolean()) {
                // Reading taskStatus with as String throws if the key is missing, null or not a
                // String, so strict rows must carry it.
                val clickedDoneTaskStatus = clickedDoneTask["taskStatus"] as String
                if (clickedDoneTaskStatus == "ongoing") { // clicked done Task is Strict and not done yet
                    // position is never 0 in this branch, so this test always passes and the
                    // snackbar always shows.
                    if (position != 0) {
                        // first ongoing strict task found, user will need to do this first
                        AppTools.showErrorSnackbar(holder.itemView, "Please finish all task above this.")
                    }
                } else { // this clicked done Task is Strict but already done, allow reopening
                    navigator.openDoneTask(context, clickedOngoingTask as HashMap<String, Any?>)
                }
            } else { // this clicked done Task is not strict, then check the first Task
                // Only row 0 is checked here; strict rows between 0 and position are not
                // considered for a non-strict click.
                val firstOngoingTask = items[0]
                if (firstOngoingTask.containsKey("isStrict")) {
                    // When AppConfig.disableStrict is true, row 0's strictness is ignored and the
                    // click opens.
                    if (!AppConfig.disableStrict) {
                        val isFirstStrict = "${firstOngoingTask["isStrict"]}".toBoolean()
                        // Same cast requirement as above: a strict-keyed row 0 without a String
                        // taskStatus throws here.
                        val firstOngoingTaskStatus = firstOngoingTask["taskStatus"] as String
                        if (isFirstStrict && firstOngoingTaskStatus == "ongoing") {
                            // Example: row 0 with isStrict "true", taskStatus "ongoing" and
                            // taskTitle "Check-in" makes any non-strict click show "Please finish
                            // task Check-in".
                            AppTools.showErrorSnackbar(holder.itemView, "Please finish task ${firstOngoingTask["taskTitle"]}")
                        } else {
                            // allow reopening
                            navigator.openDoneTask(context, clickedOngoingTask as HashMap<String, Any?>)
                        }
                    } else {
                        // allow reopening
                        navigator.openDoneTask(context, clickedOngoingTask as HashMap<String, Any?>)
                    }
                } else {
                    // allow reopening
                    navigator.openDoneTask(context, clickedOngoingTask as HashMap<String, Any?>)
                }
            }
        }
    }

    /**
     * Click rules for drag rows, using only the getItem copy. Position 0 always opens. The last
     * position opens unless it is itself strict, without looking at earlier rows. Any middle
     * position opens unless it is strict and some earlier row is strict too. Example with strict
     * flags [no, yes, yes, no]: position 1 opens since row 0 is not strict, position 2 is blocked
     * by row 1, and position 3, the last, opens because it is not strict. In a one-row list
     * position 0 matches first, so that row always opens.
     */
    fun handleDragItemClick(context: Context, clickedOngoingTask: Map<String, Any?>, holder: DragViewHolder, position: Int) {
        if (position == 0) {
            // this is first item, always allow to open clicked Task
            navigator.openOngoingTask(context, clickedOngoingTask as HashMap<String, Any?>)
        } else if (position == items.size - 1) {
            // last item: allow to open clicked Task unless it's isStrict
            val isStrict = if (clickedOngoingTask["isStrict"] == null) {
                // A missing key and an explicit null both read as not strict.
                false
            } else {
                "${clickedOngoingTask["isStrict"]}".toBoolean()
            }
            // Unlike middle rows, a strict last row is blocked even when no earlier row is strict.
            if (isStrict) {
                AppTools.showErrorSnackbar(holder.itemView, "Please finish all task above this.")
            } else {
                navigator.openOngoingTask(context, clickedOngoingTask as HashMap<String, Any?>)
            }
        } else {
            // everything after first item
            // check if clicked task is strict or not
            DebugLog.logDebug("MyListAdapterDragAndDrop", "onBindViewHolder|setOnClickListener", "adapterPos > 0")
            // Same parse as above: only text equal to "true", ignoring case, makes the row strict.
            val isStrict = if (clickedOngoingTask["isStrict"] == null) {
                false
            } else {
                "${clickedOngoingTask["isStrict"]}".toBoolean()
            }
            if (isStrict) {
                // meaning you must complete it first before continue
                val stayAtCurrentAction = hasStrictTaskBefore(position)
                if (stayAtCurrentAction) {
                    AppTools.showErrorSnackbar(holder.itemView, "Please finish all task above this.")
                } else {
                    navigator.openOngoingTask(context, clickedOngoingTask as HashMap<String, Any?>)
                }
            } else {
                navigator.openOngoingTask(context, clickedOngoingTask as HashMap<String, Any?>)
            }
        }
    }

    /**
     * Holds the views of row_main for DONE rows; the lookups run once per holder and are reused
     * across binds.
     */
    inner class DoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val parentLayout: LinearLayout = itemView.findViewById(R.id.parentRowMain)
        val moreButton: ImageView = itemView.findViewById(R.id.btnMoreRowMain)
        val captionView: MyTextView = itemView.findViewById(R.id.itemCaption)
        val titleView: MyTextView = itemView.findViewById(R.id.itemTitle)
        val subTitleView: MyTextView = itemView.findViewById(R.id.itemSubTitle)
        val contentView: MyTextView = itemView.findViewById(R.id.itemContent)
        val subContentView: MyTextView = itemView.findViewById(R.id.itemSubContent)
        val labelLayout: FlexboxLayout = itemView.findViewById(R.id.parentLabel)

        /**
         * The more button is hidden for every DONE row, and no bind shows it again.
         */
        init {
            moreButton.visibility = View.GONE
        }
    }

    /**
     * Holds the views of the drag-and-drop row; clicks are handled on the dragClickArea view, not
     * on parentLayout.
     */
    inner class DragViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val parentLayout: LinearLayout = itemView.findViewById(ViewIds.dragParent)
        val clickLayout: LinearLayout = itemView.findViewById(ViewIds.dragClickArea)
        val extraLayout: LinearLayout = itemView.findViewById(ViewIds.dragExtra)
        val captionView: MyTextView = itemView.findViewById(R.id.itemCaption)
        val titleView: MyTextView = itemView.findViewById(R.id.itemTitle)
        val subTitleView: MyTextView = itemView.findViewById(R.id.itemSubTitle)
        val contentView: MyTextView = itemView.findViewById(R.id.itemContent)
        val subContentView: MyTextView = itemView.findViewById(R.id.itemSubContent)
        val labelLayout: FlexboxLayout = itemView.findViewById(R.id.parentLabel)

        /**
         * parentLayout is hidden once at creation, and no bind makes it visible again.
         */
        init {
            parentLayout.visibility = View.GONE
        }
    }

    /**
     * Shows exactly one of the three sync icons based on key presence alone: "syncError" wins over
     * "sync", and neither key means not yet synced. A "sync" key holding null or false still shows
     * the synced icon.
     */
    fun bindSyncIcons(context: Context, imageSynced: ImageView, imageNotSynced: ImageView, imageSyncError: ImageView, clickedDoneTask: Map<String, Any?>) {
        if (clickedDoneTask.containsKey("syncError")) {
            // sync failed
            imageSynced.visibility  = View.GONE
            imageNotSynced.visibility  = View.GONE
            imageSyncError.visibility  = View.VISIBLE
        } else if (clickedDoneTask.containsKey("sync")) {
            // synced
            imageSynced.visibility  = View.VISIBLE
            imageNotSynced.visibility  = View.GONE
            imageSyncError.visibility  = View.GONE
        } else {
            // not synced yet
            imageSynced.visibility = View.GONE
            imageNotSynced.visibility = View.VISIBLE
            imageSyncError.visibility = View.GONE
        }
        // The listener is set on every bind, whichever icon shows, so a recycled row always
        // reports the map it currently displays.
        imageSyncError.setOnClickListener { view ->
            onSyncErrorClick(clickedDoneTask, context, view)
        }
    }

    /**
     * Fills a drag row from getItem(position). Every view state is set on each bind, including
     * hiding extraLayout and clearing labels, because recycled holders keep whatever the previous
     * row left.
     */
    fun bindDragItem(holder: DragViewHolder, position: Int) {

        val rowData: Map<String, Any?> = getItem(position)

        // Resets the click area to white on each bind.
        holder.clickLayout.setBackgroundColor(Color.parseColor("#ffffff"))
        holder.extraLayout.visibility = View.GONE

        holder.labelLayout.visibility = View.GONE
        // Old chips are removed before new ones are added; without this a recycled row would stack
        // labels from earlier rows.
        holder.labelLayout.removeAllViews()

        val taskCaption = rowData["listItemCaption"]
        // containsKey, not a null check, picks the key. A "listItemCaption" key holding null or ""
        // hides the caption instead of falling back to "taskCaption". The same rule holds for the
        // four fields below.
        val taskCaptionValue = if (rowData.containsKey("listItemCaption")) rowData["listItemCaption"] else rowData["taskCaption"]
        if (taskCaptionValue != null && taskCaptionValue.toString().isNotEmpty()) {
            // Upper-cased with the device's default locale, so the result can vary by locale; for
            // example, "Pickup" shows as "PICKUP".
            val displayText = taskCaptionValue.toString().uppercase(Locale.getDefault())
            holder.captionView.text = displayText
            holder.captionView.visibility = View.VISIBLE
        } else {
            holder.captionView.visibility = View.GONE
        }

        val taskTitleValue = if (rowData.containsKey("listItemTitle")) rowData["listItemTitle"] else rowData["taskTitle"]
        if (taskTitleValue != null && taskTitleValue.toString().isNotEmpty()) {
            // Title, subtitle, content and subcontent pass through AppTools.toSpanned, while the
            // caption is set as plain text.
            val convertedLinebreaks = AppTools.toSpanned("$taskTitleValue", true)
            holder.titleView.text = convertedLinebreaks
            holder.titleView.visibility = View.VISIBLE
        } else {
            holder.titleView.visibility = View.GONE
        }

        val taskSubTitleValue = if (rowData.containsKey("listItemSubTitle")) rowData["listItemSubTitle"] else rowData["taskSubTitle"]
        if (taskSubTitleValue != null && taskSubTitleValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned("$taskSubTitleValue", true)
            holder.subTitleView.text = convertedLinebreaks
            holder.subTitleView.visibility = View.VISIBLE
        } else {
            holder.subTitleView.visibility = View.GONE
        }

        val taskContentValue = if (rowData.containsKey("listItemContent")) rowData["listItemContent"] else rowData["taskContent"]
        if (taskContentValue != null && taskContentValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned(taskContentValue.toString(), true)
            holder.contentView.text = convertedLinebreaks
            holder.contentView.visibility = View.VISIBLE
        } else {
            holder.contentView.visibility = View.GONE
        }

        val taskSubContentValue = if (rowData.containsKey("listItemSubContent")) rowData["listItemSubContent"] else rowData["taskSubContent"]
        if (taskSubContentValue != null && taskSubContentValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned(taskSubContentValue.toString(), true)
            holder.subContentView.text = convertedLinebreaks
            holder.subContentView.visibility = View.VISIBLE
        } else {
            holder.subContentView.visibility = View.GONE
        }

        // Labels show only when the value is an ArrayList; any other type, or a missing key,
        // leaves the chip area hidden.
        val taskLabelValue = if (rowData.containsKey("label")) rowData["label"] else rowData["taskLabel"]
        if (taskLabelValue != null) {
            if (taskLabelValue is ArrayList<*>) {
                holder.labelLayout.visibility = View.VISIBLE
                for (labelObject in taskLabelValue) {
                    var mapLabel: HashMap<*, *>? = null
                    // Gson-parsed label maps become a plain HashMap through a round trip via a
                    // JsonObject; list entries of any other type are skipped without a chip.
                    if (labelObject is LinkedTreeMap<*, *>) {
                        val element = Gson().toJsonTree(labelObject).asJsonObject
                        mapLabel = Gson().fromJson(element, HashMap::class.java) as HashMap<String, Any?>
                    } else if (labelObject is HashMap<*, *>) {
                        mapLabel = labelObject
                    }
                    if (mapLabel != null) {
                        val inflater = LayoutInflater.from(holder.itemView.context)
                        // Inflated with no parent, so the chip has no layout params until they are
                        // set below.
                        val textView: MyTextView = inflater.inflate(R.layout.component_label, null, false) as MyTextView
                        val layoutText = GradientDrawable()
                        layoutText.cornerRadius = AppTools.dpToPx(3).toFloat() // radius 3 dp

                        // A null colour becomes the text "null", which is not blank, so it reaches
                        // parseColor, fails there and also ends on colorPrimary.
                        if (mapLabel.containsKey("labelColour") && "${mapLabel["labelColour"]}".isNotBlank()) {
                            var baseColourValue = "${mapLabel["labelColour"]}"
                            // check if short colour code
                            if (baseColourValue.length == 4) {
                                // Any four-character value is expanded by doubling its last three
                                // characters after a new "#": "#f0a" becomes "#ff00aa". The first
                                // character is dropped without being checked.
                                baseColourValue = "#" + baseColourValue[1] + baseColourValue[1] + baseColourValue[2] + baseColourValue[2] + baseColourValue[3] + baseColourValue[3]
                            }
                            // Color.parseColor throws IllegalArgumentException for text it cannot
                            // read, such as "#12345", and the chip then takes colorPrimary.
                            try {
                                layoutText.setColor(Color.parseColor(baseColourValue))
                            } catch (e: IllegalArgumentException) {
                                // Illegal colour, use default
                                layoutText.setColor(ContextCompat.getColor(textView.context, R.color.colorPrimary))
                            }
                        } else {
                            // Empty colour, use default
                            layoutText.setColor(ContextCompat.getColor(textView.context, R.color.colorPrimary))
                        }
                        textView.background = layoutText

                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // Each chip gets 8 dp of space to its right and above, converted to pixels
                        // by AppTools.dpToPx.
                        layoutParams.rightMargin = AppTools.dpToPx(8)
                        layoutParams.topMargin = AppTools.dpToPx(8)
                        textView.layoutParams = layoutParams

                        // A label with no "labelName" key shows an empty chip that still carries
                        // its colour.
                        val labelName = if (mapLabel.containsKey("labelName")) "${mapLabel["labelName"]}" else ""
                        textView.text = labelName
                        holder.labelLayout.addView(textView)
                    }
                }
            } else {
                holder.labelLayout.visibility = View.GONE
            }
        } else {
            holder.labelLayout.visibility = View.GONE
        }

        // The listener captures rowData and position at bind time; the click rules later compare
        // that position against the current items.
        holder.itemView.findViewById<LinearLayout>(ViewIds.dragClickArea).setOnClickListener { view ->
            onDragItemClick(this, rowData, holder, position, view)
        }
    }

    /**
     * Fills a DONE row like bindDragItem, with three differences. Sync icons are bound first. An
     * empty subcontent is made INVISIBLE rather than GONE. The label area is shown for any
     * non-null label value and stays empty when that value is not an ArrayList.
     */
    fun bindDoneItem(holder: DoneViewHolder, position: Int) {

        val clickedDoneTask = getItem(position)

        val clickedDoneTaskContext = holder.itemView.context
        // The sync icons are found by id on every bind rather than held in DoneViewHolder.
        val imageSynced: ImageView = holder.itemView.findViewById<ImageView>(ViewIds.imageSynced)
        val imageNotSynced: ImageView = holder.itemView.findViewById<ImageView>(ViewIds.imageNotSynced)
        val imageSyncError: ImageView = holder.itemView.findViewById<ImageView>(ViewIds.imageSyncError)
        bindSyncIcons(clickedDoneTaskContext, imageSynced, imageNotSynced, imageSyncError, clickedDoneTask)

        val taskCaptionValue = if (clickedDoneTask.containsKey("listItemCaption")) clickedDoneTask["listItemCaption"] else clickedDoneTask["taskCaption"]
        if (taskCaptionValue != null && taskCaptionValue.toString().isNotEmpty()) {
            val displayText = taskCaptionValue.toString().uppercase(Locale.getDefault())
            holder.captionView.text = displayText
            holder.captionView.visibility = View.VISIBLE
        } else {
            holder.captionView.visibility = View.GONE
        }

        val taskTitleValue = if (clickedDoneTask.containsKey("listItemTitle")) clickedDoneTask["listItemTitle"] else clickedDoneTask["taskTitle"]
        if (taskTitleValue != null && taskTitleValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned("$taskTitleValue", true)
            holder.titleView.text = convertedLinebreaks
            holder.titleView.visibility = View.VISIBLE
        } else {
            holder.titleView.visibility = View.GONE
        }

        val taskSubTitleValue = if (clickedDoneTask.containsKey("listItemSubTitle")) clickedDoneTask["listItemSubTitle"] else clickedDoneTask["taskSubTitle"]
        if (taskSubTitleValue != null && taskSubTitleValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned("$taskSubTitleValue", true)
            holder.subTitleView.text = convertedLinebreaks
            holder.subTitleView.visibility = View.VISIBLE
        } else {
            holder.subTitleView.visibility = View.GONE
        }

        val taskContentValue = if (clickedDoneTask.containsKey("listItemContent")) clickedDoneTask["listItemContent"] else clickedDoneTask["taskContent"]
        if (taskContentValue != null && taskContentValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned(taskContentValue.toString(), true)
            holder.contentView.text = convertedLinebreaks
            holder.contentView.visibility = View.VISIBLE
        } else {
            holder.contentView.visibility = View.GONE
        }

        val taskSubContentValue = if (clickedDoneTask.containsKey("listItemSubContent")) clickedDoneTask["listItemSubContent"] else clickedDoneTask["taskSubContent"]
        if (taskSubContentValue != null && taskSubContentValue.toString().isNotEmpty()) {
            val convertedLinebreaks = AppTools.toSpanned(taskSubContentValue.toString(), true)
            holder.subContentView.text = convertedLinebreaks
            holder.subContentView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the subcontent's space in the layout, so DONE rows keep their height
            // when this field is empty.
            holder.subContentView.visibility = View.INVISIBLE
        }

        val taskLabelValue = if (clickedDoneTask.containsKey("label")) clickedDoneTask["label"] else clickedDoneTask["taskLabel"]
        // Chips are cleared before the null test, so a recycled row never keeps old labels.
        holder.labelLayout.removeAllViews()
        if (taskLabelValue != null) {
            // Shown before the type check, so a non-list label value leaves a visible but empty
            // chip area.
            holder.labelLayout.visibility = View.VISIBLE
            if (taskLabelValue is ArrayList<*>) {
                for (labelObject in taskLabelValue) {
                    var mapLabel: HashMap<*, *>? = null
                    if (labelObject is LinkedTreeMap<*, *>) {
                        val element = Gson().toJsonTree(labelObject).asJsonObject
                        mapLabel = Gson().fromJson(element, HashMap::class.java) as HashMap<String, Any?>
                    } else if (labelObject is HashMap<*, *>) {
                        mapLabel = labelObject
                    }
                    if (mapLabel != null) {
                        val inflater = LayoutInflater.from(holder.itemView.context)
                        val textView: MyTextView = inflater.inflate(R.layout.component_label, null, false) as MyTextView
                        val layoutText = GradientDrawable()
                        layoutText.cornerRadius = AppTools.dpToPx(3).toFloat() // radius 3 dp

                        if (mapLabel.containsKey("labelColour") && "${mapLabel["labelColour"]}".isNotBlank()) {
                            var baseColourValue = "${mapLabel["labelColour"]}"
                            // check if short colour code
                            if (baseColourValue.length == 4) {
                                baseColourValue = "#" + baseColourValue[1] + baseColourValue[1] + baseColourValue[2] + baseColourValue[2] + baseColourValue[3] + baseColourValue[3]
                            }
                            try {
                                layoutText.setColor(Color.parseColor(baseColourValue))
                            } catch (e: IllegalArgumentException) {
                                // Illegal colour, use default
                                layoutText.setColor(ContextCompat.getColor(textView.context, R.color.colorPrimary))
                            }
                        } else {
                            // Empty colour, use default
                            layoutText.setColor(ContextCompat.getColor(textView.context, R.color.colorPrimary))
                        }
                        textView.background = layoutText

                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams.rightMargin = AppTools.dpToPx(8)
                        layoutParams.topMargin = AppTools.dpToPx(8)
                        textView.layoutParams = layoutParams

                        val labelName = if (mapLabel.containsKey("labelName")) "${mapLabel["labelName"]}" else ""
                        textView.text = labelName
                        holder.labelLayout.addView(textView)
                    }
                }
            }
        } else {
            holder.labelLayout.visibility = View.GONE
        }

        // DONE rows take clicks on parentLayout, passing the getItem copy and the bind-time
        // position.
        holder.parentLayout.setOnClickListener { view ->
            onDoneItemClick(this, clickedDoneTask, holder, position, view)
        }
    }

    /**
     * Click helpers take the adapter as a parameter, since the companion has no adapter instance
     * of its own.
     */
    companion object {

        /**
         * Shows the "syncError" value as the dialog text, so a missing value shows as "null". The
         * btn_ok text is passed as the cancel label and copy_to_clipboard as the OK label. Every
         * button press is sent to onSyncErrorDialogClick.
         */
        fun onSyncErrorClick(clickedDoneTask: Map<String, Any?>, context: Context, view: View) {
            val syncErrorMessage = "${clickedDoneTask["syncError"]}"
            val dialogCancelText = context.getString(R.string.btn_ok)
            val dialogOkText = context.getString(R.string.copy_to_clipboard)
            DialogHelper.createYesNoDialog(syncErrorMessage, context, dialogCancelText, dialogOkText,
                { dialogInterface, which ->
                    onSyncErrorDialogClick(clickedDoneTask, context, syncErrorMessage, dialogInterface, which)
                })
        }

        private fun onSyncErrorDialogClick(clickedDoneTask: Map<String, Any?>, context: Context, syncErrorMessage: String, dialogInterface: DialogInterface, which: Int) {
            // Only the button reported as -2 copies; any other press does nothing here.
            val dialogNoInt = -2
            if (which == dialogNoInt) {
                // copy error details to clipboard
                val taskId = clickedDoneTask["taskId"]
                val taskRefId = clickedDoneTask["taskRefId"]
                // Example: message "Timeout", taskId 42 and no taskRefId give "Timeout", a blank
                // line, "taskId: 42" and "taskRefId: null".
                val copyToClipboard = "$syncErrorMessage\n\ntaskId: $taskId\ntaskRefId: $taskRefId"
                AppTools.copyToClipboard(context, copyToClipboard)
            }
        }

        /**
         * Takes the context from the clicked view and passes everything else unchanged to
         * handleDoneItemClick.
         */
        fun onDoneItemClick(adapter: TaskListAdapter, clickedDoneTask: Map<String, Any?>, holder: DoneViewHolder, position: Int, view: View) {
            val clickedDoneTaskContext = view.context
            adapter.handleDoneItemClick(clickedDoneTaskContext, clickedDoneTask, holder, position)
        }

        /**
         * Same as onDoneItemClick, but for drag rows, ending in handleDragItemClick.
         */
        fun onDragItemClick(adapter: TaskListAdapter, clickedOngoingTask: Map<String, Any?>, holder: DragViewHolder, position: Int, view: View) {
            val clickedOngoingTaskContext = view.context
            adapter.handleDragItemClick(clickedOngoingTaskContext, clickedOngoingTask, holder, position)
        }

    }

}
