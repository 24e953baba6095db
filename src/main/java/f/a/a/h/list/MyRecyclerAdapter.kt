/*
 * Binds a list of mutable maps to RecyclerView rows that are built from a PojoComponent row
 * template, and writes user edits back into those maps. onCreateViewHolder picks a template,
 * builds its component tree and flattens the named components into `components`. ItemHolder
 * snapshots that list and attaches listeners. onBindViewHolder pushes each map's values into views
 * found by tag (the component name), and the listeners later write edits into the map at the
 * holder's current adapterPosition. Most edits then run the list component's `value` action over
 * sourceItems, and check-box changes keep a "checked / total" label component up to date.
 */
package f.a.a.h.list

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.form.dropdown.SuggestionSpinner
import app.form.dropdown.SuggestionSpinner2

import app.paket.mile.activity.MainActivity
import app.paket.mile.customview.MyEditText
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoCondition

import app.style.styleFrameLayout

import app.sync.AppTools
import app.sync.DebugLog
import app.sync.TextFormatter

import app.ui.component.BaseComponent
import app.ui.component.CheckBoxComponent
import app.ui.component.ComponentBridge
import app.ui.component.GroupComponent
import app.ui.component.ImageComponent
import app.ui.component.InputComponent
import app.ui.component.NumberInputComponent
import app.ui.component.PlainViewComponent
import app.ui.component.SegmentedComponent
import app.ui.component.TextComponent2
import app.ui.component.ValueChangeListener

import app.view.NumberPicker
import app.view.SegmentedControl

import app.paket.common.adapter.BaseRecyclerAdapter

import org.json.JSONObject

import java.util.Locale

/**
 * `component` must not be null, because the property initializers and init dereference it with
 * `!!`. `items` receives the same map objects as `listItems`, so edits made through rows are also
 * seen through `sourceItems`. Adding or removing rows in `items` does not change `sourceItems`.
 */
class MyRecyclerAdapter(listItems: MutableList<MutableMap<String, Any?>>, val component: PojoComponent?, val parentBridge: ComponentBridge, localContext: Context) : BaseRecyclerAdapter<MyRecyclerAdapter.ItemHolder>() {

    /**
     * Replaced in init by component.isEnable. ItemHolder attaches listeners only if this is true
     * when the holder is created, and every listener checks it again when an event fires.
     */
    var isEnabled: Boolean = true

    /**
     * Flat list of the named components of the most recently created row layout. It is cleared on
     * each onCreateViewHolder, and checkedKey reads it, so it reflects the last layout that was
     * built.
     */
    val components = arrayListOf<BaseComponent>()
    val items       = arrayListOf<MutableMap<String, Any?>>()
    private lateinit var actionHandler: ActionHandler
    /**
     * Last count pushed to the label by updateCountLabel.
     */
    private var checkedCount = 0
    private var currentRow: PojoComponent? = null
    /**
     * Read once at construction, so later changes to the template's flags are not picked up.
     */
    val isCheckable: Boolean = component!!.isCheckable
    val isBadOrGood = component!!.isBadOrGood
    val sourceItems = listItems

    init {
        isEnabled = component!!.isEnable
        items.addAll(listItems)
        // Used both to evaluate row conditions and to run component.value whenever a row edit
        // should trigger the list's action.
        actionHandler = ActionHandler(localContext, MainActivity())
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The tap target is the view tagged with the first named component of the row, in the order
     * produced by collectComponents. It is made clickable only when the list is both checkable and
     * enabled, and nothing here sets it back to false.
     */
    override fun onBindViewHolder(holder: MyRecyclerAdapter.ItemHolder, position: Int) {

        val map = items[position]
        val checkableView = holder.itemView.findViewWithTag<View>(holder.rowComponents[0].pojoComponent.name)
        if (isCheckable && isEnabled) {
            checkableView.isClickable = true
        }

        for (c in holder.rowComponents) {
            bindComponent(holder, c, map)
        }

        if (isCheckable) {
            if (isEnabled) {
                // A new click listener is set on every bind and replaces the previous one for the
                // recycled view. It finds the box by the literal tag "checkBox", not by the check
                // box component's name.
                checkableView.setOnClickListener {
                    // Toggles the row's check box when the row itself is tapped
                    if (isEnabled) {
                        val checkBox = holder.itemView.findViewWithTag<CheckBox>("checkBox")

                        if (checkBox != null) {
                            // Flipping isChecked makes Android call the OnCheckedChangeListener
                            // from bindListeners. That listener applies the selection limit,
                            // stores the state in the item and refreshes the label before the
                            // action below runs.
                            checkBox.isChecked = !checkBox.isChecked
                            DebugLog.log("MyRecyclerAdapter", "setOnClickListener", "${checkBox.isChecked}")
                            if (component != null && !component.value.isBlank()) {
                                actionHandler.executeAction(component.value, sourceItems, false)
                            }
                        }
                    }
                }
            }
        }

        // Recounts over all items on every bind, so the label also reflects values changed by
        // bindComponent.
        updateCountLabel()
    }

    /**
     * Walks the tree in preorder. A component is kept only if its name is neither empty nor the
     * literal "null". Groups are always descended into, even when they are unnamed. Example: an
     * unnamed group with children "qty" and "note" yields [qty, note].
     */
    fun collectComponents(component: BaseComponent, list: MutableList<BaseComponent>) {
        if (!component.name.isNullOrEmpty() && component.name != "null") {
            list.add(component)
        }
        if (component is GroupComponent) {
            for (child in component.children) {
                collectComponents(child, list)
            }
        }
    }

    /**
     * Counts the items whose check field stringifies to "true", compared ignoring case. Example:
     * values true, "TRUE" and "yes" count 2. Items without the key are skipped.
     */
    fun countChecked(): Int {
        var count = 0
        val key = checkedKey()
        for (item in items) {
            if (item.containsKey(key) && "${item[key]}".toBoolean()) {
                count++
            }
        }
        return count
    }

    /** The item key that the rows' check box reads and writes, chosen as bindComponent does. */
    private fun checkedKey(): String {
        // Without any CheckBoxComponent in the last built layout, the key is "listItemChecked".
        // Otherwise the key is the value with its first character dropped ("$done" gives "done"),
        // or else the component's name.
        val pojo = components.firstOrNull { it is CheckBoxComponent }?.pojoComponent ?: return "listItemChecked"
        return if (pojo.value.isNotEmpty()) pojo.value.substring(1) else pojo.name
    }

    /**
     * Sums `field` over the checked items only. A value that does not parse as a double counts as
     * 0. Example: checked items with "10", "2.5" and "abc" give 12.5.
     */
    private fun sumCheckedField(field: String): Double {
        var total = 0.0
        val key = checkedKey()
        for (item in items) {
            if (item.containsKey(key) && item.containsKey(field) && "${item[key]}".toBoolean()) {
                val v = try { "${item[field]}".toDouble() } catch (_: NumberFormatException) { 0.0 }
                total += v
            }
        }
        return total
    }

    override fun clearItems() {
        // Clears only the adapter's own list; sourceItems keeps its rows.
        items.clear()
        notifyDataSetChanged()
    }

    /** Shows one blank row, the placeholder of a search that matched nothing. */
    fun addEmptyRow() {
        // An empty map has no keys, so bindComponent hides or defaults each view. getItemId falls
        // back because "id" renders as "null".
        items.add(mutableMapOf())
        notifyDataSetChanged()
    }

    /**
     * A numeric id is used as is ("42" gives 42). Any other id uses its string hashCode, so "A7"
     * maps to "A7".hashCode(). A missing or null id renders as "null" and falls back to the
     * superclass.
     */
    override fun getItemId(position: Int): Long {
        val s = "${items[position]["id"]}"
        return if (s.isNotEmpty() && s.lowercase(Locale.ROOT) != "null") {
            try {
                s.toLong()
            } catch (_: NumberFormatException) {
                s.hashCode().toLong()
            }
        } else {
            super.getItemId(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With rowConditions, the view type is an index into component.row, chosen by the
        // conditions. Without them, the item id truncated to Int becomes the type.
        // onCreateViewHolder then ignores that type and always uses row[0], so rows share holders
        // only when their ids map to the same Int.
        return if (component!!.rowConditions != null) {
            resolveRowConditions(component.rowConditions, position)
        } else {
            getItemId(position).toInt()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRecyclerAdapter.ItemHolder {

        val context = parent.context

        if (component!!.rowConditions != null) {
            // The view type must be a valid index into component.row, because it is used directly
            // as the template index.
            currentRow = component.row!![viewType]
        } else {
            currentRow = component.row!![0]
        }

        // Sets the background on the shared template object itself, before the tree is built from
        // it.
        currentRow!!.background = "selectable"
        // components is rebuilt for every new view holder. ItemHolder's init reads it to attach
        // listeners, so it must be filled before ItemHolder is constructed below. The holder keeps
        // its own copy for onBindViewHolder, as rows of other layouts are created later.
        components.clear()

        // Builds the row's component tree from the template and the parent bridge.
        // collectComponents then flattens its named components for ItemHolder.
        val rootComponent = AppTools.createComponent(context, currentRow!!, null, parentBridge, false)
        collectComponents(rootComponent, components)

        // Wrap the row in a white container with a small bottom margin.
        val defaultStyle = PojoComponent().apply {
            background = "#FFFFFF"
            marginBot = 2
        }
        val container = FrameLayout(context)
        container.styleFrameLayout(0, ViewGroup.LayoutParams.WRAP_CONTENT, defaultStyle, parentBridge)
        container.addView(rootComponent.createView())

        // ItemHolder's constructor snapshots `components` and attaches listeners, so it has to be
        // created after the list is filled.
        return ItemHolder(container)
    }

    /**
     * Every condition is evaluated and each one overwrites the result, so the last condition
     * decides the layout. The result is 0 when there are no conditions. Example: c1 true with
     * SET_ROW 2, then c2 false with an empty elseCallBack, gives 2 and then 0, so the result is 0.
     */
    fun resolveRowConditions(conditions: List<PojoCondition>?, position: Int): Int {
        var layoutUsed = 0
        conditions?.let {
            for (c in conditions) { //MEMBACA CONDITION
                layoutUsed = if (actionHandler.checkCondition(c, items[position])) {
                    resolveActions(c.callBack, position)
                } else {
                    resolveActions(c.elseCallBack, position)
                }
            }
        }
        return layoutUsed
    }

    /**
     * The last SET_ROW or CHECK_CONDITION in the array wins, and other action types are ignored.
     * CHECK_CONDITION recurses through resolveConditions. `actions` must not be null, because it
     * is dereferenced with `!!`.
     */
    fun resolveActions(actions: Array<PojoAction>?, position: Int): Int {
        var layoutUsed = 0
        for (action in actions!!) {
            if (action.action == "SET_ROW") {
                layoutUsed = action.layoutUsed
            } else if (action.action == "CHECK_CONDITION") {
                layoutUsed = resolveConditions(action.conditions, position)
            }
        }

        return layoutUsed
    }

    /**
     * Same last-one-wins evaluation as resolveRowConditions, but for the nested condition arrays
     * of CHECK_CONDITION actions.
     */
    fun resolveConditions(conditions: Array<PojoCondition>?, position: Int): Int {
        var layoutUsed = 0
        conditions?.let {
            for (c in conditions) { //MEMBACA CONDITION
                layoutUsed = if (actionHandler.checkCondition(c, items[position])) {
                    resolveActions(c.callBack, position)
                } else {
                    resolveActions(c.elseCallBack, position)
                }
            }
        }
        return layoutUsed
    }

    /**
     * Sets up one component's view from one item map. Each view is looked up by a tag equal to the
     * component's name, so names must be unique within a row. Because views are recycled, each
     * branch resets visibility or state rather than relying on the previous bind.
     */
    fun bindComponent(holder: ItemHolder, c: BaseComponent, item: MutableMap<String, Any?>) {

        val pojo = c.pojoComponent

        when (c) {
            is SegmentedComponent -> {
                val segmentedControl = holder.itemView.findViewWithTag<SegmentedControl>(c.name)

                // The segmented control is shown only for bad-or-good lists. It always reads the
                // fixed key "listItemButtonGroup" and shows "0" when that key is absent.
                segmentedControl.visibility = if (isBadOrGood) View.VISIBLE else View.GONE

                if (item.containsKey("listItemButtonGroup")) {
                    segmentedControl.applyValue("${item["listItemButtonGroup"]}")
                    segmentedControl.isEnabled = isEnabled
                } else {
                    segmentedControl.applyValue("0")
                    segmentedControl.isEnabled = isEnabled
                }
            }

            is CheckBoxComponent -> {

                val checkBox = holder.itemView.findViewWithTag<CheckBox>(c.name)
                checkBox.visibility = if (isCheckable) View.VISIBLE else View.GONE

                // Key order: the value with its first character dropped, then the name, then
                // "listItemChecked". Example: value "$picked" reads item["picked"].
                val checkField = when {
                    pojo.value.isNotEmpty() -> pojo.value.substring(1)
                    pojo.name.isNotEmpty()  -> pojo.name
                    else                    -> "listItemChecked"
                }
                // When this changes the box's state, Android calls the change listener from
                // bindListeners, which writes the same state back and refreshes the count label.
                checkBox.isChecked = item.containsKey(checkField) && "${item[checkField]}".toBoolean()
                checkBox.isEnabled = isEnabled
            }

            is SuggestionSpinner2, is SuggestionSpinner -> {
                val suggestion = holder.itemView.findViewWithTag<Spinner>(c.name)

                // suggestionData of the form "$key" takes the options from item[key]. For a
                // SuggestionSpinner with "/" in the path, the method returns at this point, so
                // selection, enabled state and the hide-on-disable step are all skipped for that
                // component.
                val formData = pojo.suggestionData
                if (formData.isNotEmpty()) {
                    val formData_ = formData.substring(1)
                    val data = item[formData_]

                    if (c is SuggestionSpinner) {
                        if (formData.contains("/")) {
                            // set suggestions belum handle
                            return
                        }
                        c.updateFromData(data)
                    } else {
                        val suggestionSpinner2 = c as SuggestionSpinner2
                        suggestionSpinner2.setSuggestionsFromData(data)
                    }
                }

                // Same key order as the check box, falling back to "listSelectedSuggestion".
                val selectedSuggestionField = when {
                    pojo.value.isNotEmpty() -> pojo.value.substring(1)
                    pojo.name.isNotEmpty()  -> pojo.name
                    else                    -> "listSelectedSuggestion"
                }

                val selectedSuggestion = if (item.containsKey(selectedSuggestionField)) {
                    "${item[selectedSuggestionField]}"
                } else {
                    ""
                }

                val index = if (c is SuggestionSpinner) {
                    // When the stored value is not among the options, every item whose field is
                    // blank or "null" (not only this row's item) receives the suggestionValue of
                    // c.findSelectedSuggestion(). The index stays negative, so nothing is selected
                    // on this bind.
                    val indexold = c.indexOfValue(selectedSuggestion)
                    if (indexold < 0) {
                        run {
                            //handling ketika key ada tapi selectedSuggestionField kosong
                            items.filter { item ->
                                val checkValue = "${item[selectedSuggestionField]}"
                                val isNew = checkValue.isBlank() || checkValue == "null"

                                if (isNew) {
                                    val first = c.findSelectedSuggestion()
                                    if (first != null) {
                                        first.suggestionValue?.let { selectedValue ->
                                            item[selectedSuggestionField] = selectedValue
                                        }
                                    }
                                }

                                isNew
                            }

                        }
                    }
                    indexold
                } else {
                    val suggestionSpinner2 = c as SuggestionSpinner2
                    suggestionSpinner2.findSuggestionIndex(selectedSuggestion)
                }

                // A negative index leaves the spinner at whatever selection the recycled view
                // already had.
                if (index >= 0) {
                    suggestion.setSelection(index)
                }

                suggestion.isEnabled = isEnabled
            }

            is TextComponent2 -> {
                // The label is preferred and the value is the fallback. The text forms handled
                // below are: a "${...}" template filled by TextFormatter (empty or "null" shows
                // "-"), a "$a/b" path through nested HashMaps, a plain "$key", or literal text.
                val textView = holder.itemView.findViewWithTag<TextView>(c.name)

                // Determine which value source to use
                var value = pojo.label.ifEmpty {
                    pojo.value
                }

                // Made visible first because a recycled view may have been hidden by an earlier
                // bind.
                textView.visibility = View.VISIBLE

                if (value.isNotEmpty()) {
                    if (value.startsWith("$")) {
                        value = pojo.label

                        if(value.contains("\${")){
                            val finalValue = TextFormatter.processSimpleKeys(value, item as Map<String, Any>)

                            if(finalValue.isEmpty() || finalValue == "null"){
                                textView.text = "-"

                            }else{
                                textView.text =  finalValue

                            }

                        }else if (value.contains("/")) {
                            // Example: "$shop/title" with item {shop: HashMap{title: "Main"}}.
                            // "shop" holds a HashMap, so the walk moves into it, and "title" is
                            // not a map, so the text becomes "Main". Only HashMap values continue
                            // the walk, and a missing key hides the view.
                            val values = AppTools.stripDollarPrefix(value).split("/")

                            var data = item
                            for (key in values) {

                                // Check if key exists in the map
                                if (data.containsKey(key)) {
                                    val nextValue = data[key]

                                    // If the value is another Map, continue iteration
                                    if (nextValue is HashMap<*, *>) {
                                        data = nextValue as HashMap<String, Any?>
                                    } else {
                                        // If it's not a Map, set the text
                                        nextValue?.let { textView.text = "$it" }
                                    }
                                } else {
                                    textView.visibility = View.GONE
                                }
                            }
                        } else {
                            val key2 = AppTools.stripDollarPrefix(value)
                            if (item.containsKey(key2)) {
                                val checkValue = "${item[key2]}"
                                if(checkValue.isEmpty() || checkValue == "null"){
                                    textView.visibility = View.GONE
                                }else{
                                    textView.text = "${item[key2]}"
                                }
                            } else {
                                textView.visibility = View.GONE
                            }
                        }
                    } else {
                            textView.text = value
                    }
                } else {
                    textView.visibility = View.GONE
                }

                // Works on whatever text the view now holds, including "-" or text left from an
                // earlier bind when the view was hidden. Line breaks are converted, the optional
                // format is applied, and the result is rendered as HTML, so markup in item values
                // is interpreted.
                var result = TextFormatter.convertLineBreaks(textView.text.toString(), true).toString()

                val textFormat = pojo.textFormat
                if (textFormat != null && textFormat.isNotEmpty() && textFormat != "null") {
                    DebugLog.debug("text format not null and result = $result - ${textView.text} - form $textFormat")
                    result = AppTools.formatText(result, textFormat)
                }

                // API 24 added the flags overload; older releases only have the single-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textView.text = Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    textView.text = Html.fromHtml(result)
                }
            }

            is NumberInputComponent -> {
                // Key order: the value without its first character, then the name, then
                // "numberPicker". A numeric stored value is shown truncated to a whole number, so
                // "3.9" shows "3".
                val numberPicker = holder.itemView.findViewWithTag<NumberPicker>(c.name)
                val maxValue = pojo.maxValue
                val minValue = pojo.minValue
                val key = when {
                    pojo.value.isNotEmpty() -> pojo.value.substring(1)
                    pojo.name.isNotEmpty()  -> pojo.name
                    else                    -> "numberPicker"
                }
                var bypassMinValue: String? = null

                val tempValue = "${item[key]}".toDoubleOrNull()

                val value: String = if (tempValue != null) {
                    bypassMinValue = null
                    tempValue.toLong().toString()
                } else {
                    // Without a numeric stored value, the minimum is shown instead. An empty
                    // minimum gives "0", "$min" gives item["min"], and anything else is used
                    // literally. Example: no stored value and item min=2 shows "2", and the
                    // minimum is also set to "2".
                    val minResult = if (minValue.isEmpty()) {
                        "0"
                    } else if (minValue.startsWith("$")) {
                        val key2 = minValue.substring(1)
                        "${item[key2]}"
                    } else {
                        minValue
                    }
                    bypassMinValue = minResult
                    minResult
                }

                if (value.isNotEmpty() && value != "null") {
                    numberPicker.setTextValue(value)
                } else {
                    // An empty or "null" result writes "0" into the item, so the map now holds a
                    // value the user never entered.
                    item[key] = "0"
                    numberPicker.setTextValue("0")
                }

                // Only templates with onValueChange actions get this item-bound listener, and it
                // is set again on every bind.
                pojo.onValueChange?.let { actions ->
                    numberPicker.setOnValueChangeListener(NumberPickerValueChangeListener(item, key, actions, c))
                }

                // When the stored value is numeric, the minimum is applied only in the "$key"
                // form, so a literal minimum is not applied in that case.
                if (bypassMinValue == null) {
                    if (minValue.isNotEmpty() && minValue.startsWith("$")) {
                        val key2 = minValue.substring(1)
                        numberPicker.setMinValueNumber("${item[key2]}")
                    }
                } else {
                    numberPicker.setMinValueNumber(bypassMinValue)
                }


                // The maximum is applied only in the "$key" form.
                if (maxValue.isNotEmpty() && maxValue.startsWith("$")) {
                    val key2 = maxValue.substring(1)
                    numberPicker.setMaxValue("${item[key2]}")
                }

                numberPicker.isEnabled = isEnabled
            }

            is InputComponent -> {
                // A missing key clears the field, so a recycled view never shows the previous
                // row's text.
                val editText = holder.itemView.findViewWithTag<MyEditText>(c.name)

                if (item.containsKey(c.name)) {
                    // setText fires the EditTextWatcher attached in ItemHolder, which writes back
                    // into the item at the holder's current position. Input fields are keyed by
                    // name, unlike the other components.
                    editText.setIsFromChangeValue(true)
                    editText.setText("${item[c.name]}")
                } else {
                    editText.setIsFromChangeValue(true)
                    editText.setText("")
                }
            }

            is ImageComponent -> {
                // A "$key" value may hold a URL or name string (loaded through AppTools), a
                // Bitmap, a ByteArray, or a HashMap or JSONObject whose "mBuffer" entry is a
                // ByteArray. When the key is absent, an "imageName" entry is loaded instead. A
                // literal value is loaded directly.
                val imgView = holder.itemView.findViewWithTag<ImageView>(c.name)
                imgView.visibility = View.VISIBLE

                val value = pojo.value

                if (value.isNotEmpty()) {
                    if (value.startsWith("$")) {
                        val key3 = pojo.value.substring(1)
                        if (item.containsKey(key3)) {
                            val imageItem = item[key3]
                            // A null value changes nothing, so the view keeps the image it already
                            // had.
                            if(null != imageItem) {
                                if (imageItem is String) {
                                    if (imageItem.isNotEmpty() && imageItem != "null") {
                                        AppTools.loadImage(imageItem, imgView)
                                    } else {
                                        imgView.visibility = View.GONE
                                    }
                                } else if (imageItem is Bitmap) {
                                    imgView.setImageBitmap(imageItem)
                                } else if (imageItem is ByteArray) {
                                    // BitmapFactory.decodeByteArray returns null for bytes it
                                    // cannot decode, and setImageBitmap(null) then clears the
                                    // view.
                                    imgView.setImageBitmap(
                                        BitmapFactory.decodeByteArray(
                                            imageItem,
                                            0,
                                            imageItem.size
                                        )
                                    )
                                } else if (imageItem is HashMap<*, *>) {
                                    val map = imageItem as HashMap<String, Any>
                                    imgView.setImageBitmap(
                                        BitmapFactory.decodeByteArray(
                                            map.get("mBuffer") as ByteArray,
                                            0,
                                            (map.get("mBuffer") as ByteArray).size
                                        )
                                    )
                                } else if (imageItem is JSONObject) {
                                    val bytes = imageItem.get("mBuffer") as ByteArray
                                    imgView.setImageBitmap(
                                        BitmapFactory.decodeByteArray(
                                            bytes,
                                            0,
                                            bytes.size
                                        )
                                    )
                                    imgView.visibility = View.VISIBLE
                                }
                            }

                        } else if (item.containsKey("imageName")) {
                            AppTools.loadImage("${item["imageName"]}", imgView)
                        } else {
                            imgView.visibility = View.GONE
                        }
                    } else {
                        AppTools.loadImage(value, imgView)
                    }
                } else {
                    imgView.visibility = View.GONE
                }
            }

            is PlainViewComponent -> {
                // Only a background of the form "$key" is bound. The item value is parsed by
                // Color.parseColor, so "#00FF00" or "#8000FF00" paints the background.
                val value = pojo.background

                if (value.startsWith("$")) {
                    val propertyName = AppTools.stripDollarPrefix(value)
                    if (item.containsKey(propertyName)) {
                        try {
                            val view = c.createView()
                            val backgroundValue = item[propertyName]
                            val backgroundValueStr = "$backgroundValue"
                            val parsedColor = Color.parseColor(backgroundValueStr)
                            view.setBackgroundColor(parsedColor)
                        } catch (e: IllegalArgumentException) {
                            // Values that are not valid colors are ignored
                        }
                    }
                }
            }
        }

        // Applies to every component type reached here. When the list is disabled, the view is
        // hidden and stops taking clicks.
        if (pojo.isHideOnDisable) {
            val view = holder.itemView.findViewWithTag<View>(c.name)
            view.visibility = if (isEnabled) View.VISIBLE else View.GONE
            view.isClickable = isEnabled
        }
    }

    /**
     * Keeps a reference to the map it was bound with rather than looking the item up by position.
     * Each change is therefore written to that item, and the template's actions then run with the
     * same map.
     */
    class NumberPickerValueChangeListener(private val map: MutableMap<String, Any?>, private val key: String, private val actions: List<PojoAction>, private val component: BaseComponent) : ValueChangeListener {

        override fun onValueChanged(result: Any) {
            map[key] = result
            if (actions.size > 0) {
                component.runActions(null, actions, map)
            }
        }

    }

    /**
     * rowComponents is a copy because `components` is cleared whenever another holder is created.
     * Listeners are attached only if the list is enabled at creation, so holders made while
     * disabled never get them.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowComponents = ArrayList(components)

        init {
            // At this point `components` holds exactly the same entries as rowComponents.
            for (c in components) {
                if (isEnabled) {
                    bindListeners(view, c)
                    bindClickListener(view, c)
                }
            }
        }

        /**
         * The listeners look up their item through adapterPosition when an event fires, so a
         * recycled holder always writes into the row it currently shows.
         */
        fun bindListeners(viewParent: View, c: BaseComponent) {
            if (c is GroupComponent) {
                for (child in c.children) {
                    bindListeners(viewParent, child)
                }
            } else if (c is SegmentedComponent) {
                val segmentedControl = viewParent.findViewWithTag<SegmentedControl>(c.name)
                if (isBadOrGood) {
                    // Only bad-or-good lists record segmented changes; otherwise the control has
                    // no listener from here.
                    segmentedControl.setOnValueChangeListener(ButtonGroupListener(this@MyRecyclerAdapter, this, c))
                }
            } else if (c is NumberInputComponent) {
                val numberPicker = viewParent.findViewWithTag<NumberPicker>(c.name)
                numberPicker.setOnValueChangeListener(NumberPickerListener(this@MyRecyclerAdapter, this, c))
            } else if (c is CheckBoxComponent) {

                val checkBox = viewParent.findViewWithTag<CheckBox>(c.name)
                // The limit map carries "value", the maximum, which may reference bridge values,
                // and an optional "key", a numeric field to sum.
                val counterOption = component?.selectedMaxLimit

                checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    onCheckedChange(counterOption, c, checkBox, buttonView, isChecked)
                }

                // For a CompoundButton, Android toggles the state, and so runs the checked-change
                // listener, before calling this click listener. The item therefore already holds
                // the new state when the action runs.
                checkBox.setOnClickListener { view ->
                    handleCheckClick(checkBox, view)
                }
            } else if (c is SuggestionSpinner2 || c is SuggestionSpinner) {

                val spinner = viewParent.findViewWithTag<Spinner>(c.name)
                spinner.setOnTouchListener(null)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Android also reports selections made through setSelection in
                        // bindComponent. The comparison below keeps a rebind that restores the
                        // stored value from running the action again.
                        if (adapterPosition >= 0 && isEnabled) {
                            val item = items[adapterPosition]
                            // The spinner position is used as an index into
                            // pojoComponent.suggestions, so the spinner's entries must be in that
                            // list's order.
                            val selectedValue = c.pojoComponent.suggestions?.get(position)?.suggestionValue

                            if (selectedValue != null) {
                                val temp = if (c.pojoComponent.value.length > 0) {
                                    val tmp = item[c.pojoComponent.value.substring(1)]
                                    item[c.pojoComponent.value.substring(1)] = selectedValue
                                    tmp
                                } else if (c.pojoComponent.name.isNotEmpty()) {
                                    val tmp = item[c.pojoComponent.name]
                                    item[c.pojoComponent.name] = selectedValue
                                    tmp
                                } else {
                                    val tmp = item["listSelectedSuggestion"]
                                    item["listSelectedSuggestion"] = selectedValue
                                    tmp
                                }
                                if (component != null && !component.value.isBlank()) {
                                    // Example: stored "A" and "A" selected again runs nothing;
                                    // selecting "B" runs the action. A missing previous value
                                    // always runs it.
                                    if (temp == null || "$temp" != selectedValue) {
                                        actionHandler.executeAction(component.value, sourceItems, false)
                                    }
                                }
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            } else if (c is InputComponent) {

                val editText = viewParent.findViewWithTag<MyEditText>(c.name)
                editText.addTextChangedListener(EditTextWatcher(this@MyRecyclerAdapter, this, editText, c))
            }
        }

        /**
         * Stores input under the component's name. Only an input type exactly equal to
         * TYPE_CLASS_NUMBER counts as numeric, so a number type with extra flags is stored as
         * text.
         */
        private inner class EditTextWatcher(private val adapter: MyRecyclerAdapter,
                                      private val holder: MyRecyclerAdapter.ItemHolder,
                                      private val text: MyEditText,
                                      private val component: BaseComponent) : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (adapter.isEnabled && holder.adapterPosition >= 0) {
                    val item = adapter.items[holder.adapterPosition]

                    // Rules: empty text-type input removes the key. Numeric input is parsed with
                    // parseLong, except that a plain "0" removes the key unless the input type is
                    // "nullable_money". Non-empty text is stored as a string. Empty numeric input
                    // stores "". Example: typing "15" in a number field stores parseLong("15").
                    if (s.toString().length == 0 && text.inputType != InputType.TYPE_CLASS_NUMBER) {
                        item.remove(component.name)
                    } else if (s.toString().length > 0 && text.inputType == InputType.TYPE_CLASS_NUMBER) {
                        if (component.pojoComponent != null && component.pojoComponent.inputType == "nullable_money") {
                            item[component.name] = (component as InputComponent).parseLong(s.toString())
                        } else {
                            if (s.toString().trim() == "0") {
                                item.remove(component.name)
                            } else {
                                item[component.name] = (component as InputComponent).parseLong(s.toString())
                            }
                        }
                    } else if (s.toString().length > 0 && text.inputType != InputType.TYPE_CLASS_NUMBER) {
                        item[component.name] = s.toString()
                    } else {
                        item[component.name] = s.toString()
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        /**
         * Uses the same key order as bindComponent's number picker branch and runs the list action
         * only when the value actually changed.
         */
        private inner class NumberPickerListener(private val adapter: MyRecyclerAdapter,
                                           private val holder: MyRecyclerAdapter.ItemHolder,
                                           private val component: BaseComponent) : ValueChangeListener {
            override fun onValueChanged(value: Any) {
                if (adapter.isEnabled && holder.adapterPosition >= 0) {
                    val item = adapter.items[holder.adapterPosition]

                    val temp = if (component.pojoComponent.value.length > 0) {
                        val oldValue = item[component.pojoComponent.value.substring(1)]
                        item[component.pojoComponent.value.substring(1)] = value
                        oldValue
                    } else if (component.pojoComponent.name.isNotEmpty()) {
                        val oldValue = item[component.pojoComponent.name]
                        item[component.pojoComponent.name] = value
                        oldValue
                    } else {
                        val oldValue = item["numberPicker"]
                        item["numberPicker"] = value
                        oldValue
                    }
                    if (adapter.component != null && !adapter.component.value.isBlank()) {
                        // Values are compared as strings, so a stored "3" and a new 3 count as
                        // unchanged.
                        if (temp == null || temp.toString() != value.toString()) {
                            DebugLog.log("MyRecyclerAdapter", "onValueChange", "_old: $temp, new: $value")
                            adapter.actionHandler.executeAction(adapter.component.value, adapter.sourceItems, false)
                        }
                    }
                }
            }
        }

        /**
         * Unlike the other listeners, this one neither checks isEnabled nor runs any action. It
         * only stores the value under the value, name or "listItemButtonGroup" key.
         */
        private inner class ButtonGroupListener(private val adapter: MyRecyclerAdapter,
                                          private val holder: MyRecyclerAdapter.ItemHolder,
                                          private val component: BaseComponent) : ValueChangeListener {
            override fun onValueChanged(value: Any) {
                if (holder.adapterPosition < 0) return
                val item = adapter.items[holder.adapterPosition]
                if (component.pojoComponent.value.length > 0) {
                    item[component.pojoComponent.value.substring(1)] = value
                } else if (component.pojoComponent.name.isNotEmpty()) {
                    item[component.pojoComponent.name] = value
                } else {
                    item["listItemButtonGroup"] = value
                }
            }
        }

        /**
         * Enforces selectedMaxLimit, stores the resulting state and updates the label.
         * countChecked runs before the item is written, so it excludes this item when checking and
         * includes it when unchecking, which is why the count is adjusted by one.
         */
        private fun onCheckedChange(counterOption: Map<String, Any?>?, c: BaseComponent, checkBox: CheckBox, buttonView: CompoundButton, isCheckedResult: Boolean) {
            var isChecked = isCheckedResult
            if (adapterPosition >= 0 && isEnabled) {
                val item = items[adapterPosition]
                var checkedCount = countChecked()

                // The limit is resolved through the bridge and must parse as an Int. "3" gives 3,
                // while "2.5" or text gives null, which means no limit.
                val maxCheckValue = try {
                    val raw = counterOption?.get("value") as String?
                    if (!raw.isNullOrBlank()) {
                        TextFormatter.processStringWithBridge(raw, parentBridge, MyRecyclerAdapter::class.java.simpleName).toInt()
                    } else null
                } catch (_: NumberFormatException) { null }

                if (isChecked && maxCheckValue != null) {
                    // With a "key", the limit applies to the sum of that field over checked rows.
                    // Example: limit 100 with 70 already checked; checking a row worth 40 gives
                    // 110, so the box is unchecked again.
                    val checkField = counterOption?.get("key") as String?
                    if (!checkField.isNullOrBlank()) {
                        val itemValue = try { item[checkField]?.toString()?.toDouble() ?: 0.0 } catch (_: NumberFormatException) { 0.0 }
                        // A row whose own value already exceeds the limit is refused outright. A
                        // missing or non-numeric value counts as 0.
                        if (itemValue <= maxCheckValue) {
                            val existingSum = sumCheckedField(checkField)
                            if ((existingSum + itemValue) <= maxCheckValue) {
                                checkedCount++
                            } else {
                                isChecked = false
                                // Unchecking here makes Android call this listener again with
                                // false, and that call stores false as well.
                                checkBox.isChecked = false
                            }
                        } else {
                            isChecked = false
                            checkBox.isChecked = false
                        }
                    } else {
                        // default logic bila cuma count total
                        if (maxCheckValue != checkedCount) {
                            // Without a "key", the limit caps how many rows are checked. Example:
                            // limit 3 with 3 already checked refuses the fourth.
                            checkedCount++
                        } else {
                            isChecked = false
                            checkBox.isChecked = false
                        }
                    }
                } else if (isChecked) {
                    checkedCount++
                } else {
                    checkedCount--
                }

                // Uses the same key order as bindComponent, so the stored state is read back on
                // the next bind.
                if (c.pojoComponent.value.length > 0) {
                    item[c.pojoComponent.value.substring(1)] = isChecked
                } else if (c.pojoComponent.name.isNotEmpty()) {
                    item[c.pojoComponent.name] = isChecked
                } else {
                    item["listItemChecked"] = isChecked
                }

                // Passes the locally adjusted count so the label does not need another pass over
                // all items.
                updateCountLabel(checkedCount)
            }
        }

        /**
         * Runs the component's onClick actions against the map of the row the holder currently
         * shows.
         */
        fun onComponentClick(c: BaseComponent, view: View) {
            if (adapterPosition > -1 && isEnabled) {
                val item = items[adapterPosition]
                c.runActions(null, c.pojoComponent.onClick, item)
            }
        }

        fun handleCheckClick(checkBox: CheckBox, view: View){
            // logic untuk jika user melakukan checkbox
            DebugLog.log("MyRecyclerAdapter", "setOnClickListener", "${checkBox.isChecked}")
            // Runs the list action after a direct tap on the box; row taps reach the same action
            // through onBindViewHolder's listener.
            if (component != null && !component.value.isBlank()) {
                actionHandler.executeAction(component.value, sourceItems, false)
            }
        }

        /**
         * Only components with onClick actions get a click listener, on the view tagged with their
         * name.
         */
        fun bindClickListener(viewParent: View, c: BaseComponent) {
            if (null != c.pojoComponent.onClick) {
                val view = viewParent.findViewWithTag<View>(c.name)
                view.setOnClickListener { v -> onComponentClick(c, v) }
            }
        }
    }

    /**
     * Without an argument, the count is recomputed from all items. The label is the component
     * named after the list plus "Count", for example "ordersCount". It receives text such as "2 /
     * 5", where the total includes any blank placeholder row, and then the list's onChecked
     * actions run. Nothing happens when no such label exists.
     */
    fun updateCountLabel(passedCheckedCount: Int? = null) {
        checkedCount = passedCheckedCount ?: countChecked()

        val totalLabelId = "${component?.name}Count"
        parentBridge.findComponent(totalLabelId)?.apply {
            onValueChange("$checkedCount / $itemCount", "my recycler adapter component check box")
        }?.also {
            it.runActions(null, component?.onChecked, null)
        }
    }

}
