/*
 * Builds a form field made of a caption, a searchable spinner and a thin divider. Its choices come
 * from the component's own suggestion list, or from a bridge variable holding either a list of
 * maps or a comma-separated string. toSuggestions turns raw data into PojoSuggestion objects.
 * updateSuggestions then writes them into pojoComponent.suggestions and the adapter's label list,
 * which must stay index-aligned, and picks an initial position. setSelectedIndex moves the
 * spinner, and the spinner listener and some direct calls reach onSuggestionSelected, which runs
 * the configured actions; values pushed from outside arrive in onValueChange and are matched
 * against suggestionValue.
 */
package app.form.dropdown

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import app.paket.mile.R
import app.paket.mile.customview.searchablespinner.SearchableSpinner
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoSuggestion
import app.style.styleLinearLayout
import app.style.styleTextView
import app.style.styleView
import app.sync.PrefsStore
import app.sync.AppTools
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge
import java.util.ArrayList

class SuggestionSpinner2(context: Context, bridge: ComponentBridge?, pojoComponent: PojoComponent) : BaseComponent(context, bridge, pojoComponent) {

    private val layout = LinearLayout(context)
    private val labelView: TextView
    private val spinner: SearchableSpinner
    /**
     * Position last applied to or read from the spinner; getSuggestionText and getValue2 refresh
     * it from the spinner before indexing.
     */
    var selectedIndex = 0
    /**
     * Backing list of the adapter; entry i is the label of pojoComponent.suggestions[i], so
     * updateSuggestions rebuilds both together.
     */
    private val suggestionLabels: ArrayList<String>
    private val adapter: ArrayAdapter<String>
    /**
     * Set to true here and never reassigned; it is captured and passed on as suppressCallback,
     * where true lets setSelectedIndex run the selection actions when the position is unchanged.
     */
    private var suppressChange = true

    init {
        layout.styleLinearLayout(AppTools.parseLayoutSize(pojoComponent.width),
            AppTools.parseLayoutSize(pojoComponent.height), pojoComponent = pojoComponent, bridge = bridge)

        suggestionLabels = ArrayList()
        // The adapter holds suggestionLabels itself, so later clear and add calls on that list
        // appear after notifyDataSetChanged.
        adapter = ArrayAdapter(context, R.layout.spinner_default, suggestionLabels)

        suppressChange = true
        val cmp = PojoComponent().apply {
            textSize = 12f
            textColor = "#b0bec5"
        }
        val label = TextView(context).apply {
            styleTextView(text = pojoComponent.label, pojoComponent = cmp, bridge = bridge)
        }
        labelView = label

        val cmp2 = PojoComponent().apply {
            marginTop = 8
            marginBot = 8
            visibility = "visible"
        }
        spinner = SearchableSpinner(context).apply {
            setTitle(context.getString(R.string.label_select_item))
            setPositiveButton(context.getString(R.string.close))

            styleView(pojoComponent = cmp2, bridge = bridge)
        }

        val line: View = View(context).apply {
            val cmp1 = PojoComponent().apply {
                background = "#dcdcdc"
            }
            styleView(height = 2, pojoComponent = cmp1, bridge = bridge)
        }

        adapter.notifyDataSetChanged()

        val suggestions = arrayListOf<PojoSuggestion>()
        // An inline suggestion list wins; suggestionData is consulted only when suggestions is
        // null, and its first character, such as a leading "$", is dropped before the bridge
        // lookup.
        if (pojoComponent.suggestions != null) {
            pojoComponent.suggestions?.let {
                suggestions.addAll(it)
            }
        } else if (pojoComponent.suggestionData.isNotEmpty()) {
            val lisData = bridge?.getVariable(pojoComponent.suggestionData.substring(1))

            if (lisData != null) {
                if (lisData is MutableList<*>) {
                    // List elements that are not maps are skipped inside toSuggestions rather than
                    // failing here.
                    suggestions.addAll(toSuggestions(lisData as MutableList<MutableMap<String, Any?>>))
                } else if (lisData is String) {
                    // A string like "a, b" becomes two maps keyed by getKeyName() with values "a"
                    // and "b", so it goes through the same toSuggestions path as list data.
                    val mapData = lisData.split(",").map {
                        val map = mutableMapOf<String, Any?>()
                        map[getKeyName()] = it.trim()
                        map
                    }

                    suggestions.addAll(toSuggestions(mapData))
                }
            }
        }

        adapter.setDropDownViewResource(R.layout.spinner_drop_list)
        spinner.setAdapter(adapter)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSuggestionSelected(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spinner.tag = name


        // Runs after the adapter and listener are attached, so the initial selection reaches the
        // spinner and can trigger onSuggestionSelected.
        updateSuggestions(suggestions)

        layout.also {
            it.addView(labelView)
            it.addView(spinner)
            it.addView(line)
        }

        when (pojoComponent.visibility) {
            "invisible" -> layout.visibility = View.INVISIBLE
            "gone" -> layout.visibility = View.GONE
            else -> layout.visibility = View.VISIBLE
        }

        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
    }

    /**
     * Gives the position of the first suggestion whose suggestionValue equals valueData, or -1
     * when none matches or the list is null.
     */
    fun findSuggestionIndex(valueData: String): Int {
        return pojoComponent.suggestions?.indexOfFirst { it.suggestionValue == valueData }
            ?: -1
    }

    override fun getText2(): String {
        return labelView.text.toString()
    }

    /**
     * Only "$suggestionLabel" yields a label; any other field gives "", and a spinner position
     * past the label list gives null.
     */
    fun getSuggestionText(field: String): String?{
        selectedIndex = spinner.selectedItemPosition
        if (selectedIndex < suggestionLabels.size) {
            if (field.startsWith("$")) {
                when (field.substring(1)) {
                    "suggestionLabel" -> {
                        val suggestion = pojoComponent.suggestions?.get(selectedIndex)
                        return suggestion?.suggestionLabel
                    }
                }
            }
            return ""
        }
        return null
    }

    override fun createView(): View {
        super.createView()
        return layout
    }

    /**
     * The bounds test uses the previous selectedIndex, and only then is the index refreshed from
     * the spinner; the result is null when the suggestion list is null or empty.
     */
    override fun getValue2(): Any? {
        return pojoComponent.suggestions?.let { suggestions ->
            if (suggestions.size > 0 && selectedIndex < suggestions.size) {
                selectedIndex = spinner.selectedItemPosition

                return suggestions[selectedIndex].value
            }
            return null
        }
    }

    override fun setEnabled(enabled: Boolean) {
        spinner.isEnabled = enabled
    }

    override fun setLabel2(newLabel: String) {
        super.setLabel2(newLabel)
        labelView.text = newLabel
    }

    override fun setViewAlpha(alpha: Float) {
        layout.alpha = alpha
    }

    /**
     * Runs the onClick actions of every suggestion whose label equals the chosen label, so
     * duplicate labels all fire; each runs only when AppTools finds a task for the id stored under
     * SHARED_SELECTED_TASK_ID. The component-wide onSuggestionClick actions run afterwards
     * whenever non-empty. index must lie within suggestionLabels.
     */
    fun onSuggestionSelected(index: Int) {
        selectedIndex = index

        pojoComponent.suggestions?.let { suggestions ->
            for (suggestion in suggestions) {
                if (suggestion.suggestionLabel == suggestionLabels[index]) {
                    suggestion.onClick?.let {
                        val selData = PrefsStore.getString("SHARED_SELECTED_TASK_ID", "")
                        val selectedSuggestion = AppTools.getSelectedTask(selData)

                        if (selectedSuggestion != null) {
                            runActions(null, it, selectedSuggestion)
                        }
                    }
                }
            }
        }
        pojoComponent.onSuggestionClick?.let {
            if (it.size > 0) {
                runActions(null, it, null)
            }
        }
    }

    override fun onValueChange(value: String, caller: String) {
        super.onValueChange(value, caller)

        val suppressCallback = suppressChange
        spinner.tag = "from change value $suppressCallback"

        var s: Any? = value
        // Only values starting with "$" are resolved through the bridge, and here the full string
        // including "$" is passed.
        if (value.startsWith("$")) {
            s = bridge?.getVariable(value)
        }
        var position = -1
        // Keeps the last match, so with duplicate values the later entry wins; no match leaves -1,
        // which setSelectedIndex turns into 0.
        pojoComponent.suggestions?.forEachIndexed { index, suggestion ->
            if (suggestion.suggestionValue == s) {
                position = index
            }
        }

        if (pojoComponent.isTriggerWithVTO) {
            // Apply the selection once, right before the spinner is drawn
            spinner.run {
                viewTreeObserver?.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            applySelection(this@SuggestionSpinner2, suppressCallback, position)
                            spinner.viewTreeObserver?.removeOnPreDrawListener(this)
                            // The listener removes itself so the selection is applied once;
                            // returning false cancels that drawing pass, so the following frame
                            // draws with the new selection.
                            return false
                        }
                    })
            }
        } else {
            setSelectedIndex(suppressCallback, position)
        }
    }

    private fun applySelection(spn: SuggestionSpinner2, suppressCallback: Boolean, pos: Int) {
        spn.setSelectedIndex(suppressCallback, pos)
    }

    /**
     * Replaces all choices and picks an index. When the bridge variable named by
     * pojoComponent.value is non-empty, it takes the last suggestion whose value equals it.
     * Otherwise it takes the last one with isDefault == 1, and failing both it stays -1, which
     * becomes 0. For example, isDefault values 0, 1, 1 select index 2.
     */
    fun updateSuggestions(items: List<PojoSuggestion>) {
        val suppressCallback = suppressChange

        suggestionLabels.clear()

        // Created when null so the clear and addAll below fill a list that findSuggestionIndex,
        // getValue2 and onSuggestionSelected can later read.
        if (pojoComponent.suggestions == null) {
            pojoComponent.suggestions = ArrayList()
        }

        pojoComponent.suggestions?.clear()
        pojoComponent.suggestions?.addAll(items)

        val value = bridge?.getVariable(pojoComponent.value)
        var index = -1

        items.forEachIndexed { i, suggestion ->
            suggestionLabels.add(suggestion.suggestionLabel)

            if (value != null && value.toString().isNotEmpty()) {
                if (suggestion.value == value) {
                    index = i
                }
            } else {
                if (suggestion.isDefault == 1) {
                    index = i
                }
            }
        }

        // Follows the label rebuild so the spinner sees the new item count before setSelection.
        adapter.notifyDataSetChanged()

        setSelectedIndex(suppressCallback, index)
    }

    /**
     * Input that is neither a list nor a string, including null, yields an empty list and so
     * clears every choice.
     */
    fun setSuggestionsFromData(lisData: Any?) {
        val suggestions = when (lisData) {
            is MutableList<*> -> toSuggestions(lisData as MutableList<MutableMap<String, Any?>>)
            is String -> {
                val mapData = lisData.split(",").map {
                    val map = mutableMapOf<String, Any?>()
                    map[getKeyName()] = it.trim()
                    map
                }
                toSuggestions(mapData)
            }
            else -> null
        }

        updateSuggestions(suggestions ?: ArrayList())
    }

    /**
     * Negative positions become 0. When the position equals the current selectedIndex and
     * suppressCallback is true, onSuggestionSelected is called directly, so the actions run even
     * though the position does not change. The spinner is then moved with setSelection, and with
     * an empty list position 0 is still passed.
     */
    fun setSelectedIndex(suppressCallback: Boolean, position: Int) {
        var s = position

        if (s <= -1) {
            s = 0
        }

        if (s == selectedIndex && suppressCallback) {
            onSuggestionSelected(s)
        }

        selectedIndex = s
        spinner.setSelection(selectedIndex)
    }

    private fun toSuggestions(lisData: List<Map<String, Any?>>): List<PojoSuggestion> {
        val suggestions = mutableListOf<PojoSuggestion>()

        val key = getKeyName()

        lisData.let {
            it.forEach { item ->
                if(item is MutableMap<*, *>) {
                    suggestions.add(PojoSuggestion().apply {
                        // The label is the toString of the value under getKeyName(), so an item
                        // lacking that key gets the label "null"; suggestionValue comes from "id"
                        // when present and otherwise equals the label.
                        suggestionLabel = item[key].toString()
                        suggestionValue = if(item.containsKey("id")) item["id"].toString() else suggestionLabel
                        value = suggestionValue

                        // Whole numeric ids are reformatted for matching, but value keeps the raw
                        // text, e.g. id 12.0 gives value "12.0" and suggestionValue "12".
                        val number = ((if (item.containsKey("id")) item["id"] else item[key]) as? Number)?.toDouble()
                        if (number != null && number % 1.0 == 0.0) {
                            suggestionValue = number.toLong().toString()
                        }

                        mapData = mutableMapOf()
                        mapData.putAll(item)
                        // isDefault must be integer text such as "1"; a value like "1.0" makes
                        // toInt throw.
                        isDefault = if(item.containsKey("isDefault")) item["isDefault"].toString().toInt() else 0
                    })
                }
            }
        }

        return suggestions
    }

    /**
     * Falls back to "listItemSubTitle" when key is null or empty, and strips one leading "$", so
     * "$name" and "name" read the same map field.
     */
    private fun getKeyName(): String{
        var key = "listItemSubTitle"
        if (pojoComponent.key != null && pojoComponent.key.isNotEmpty()) {
            key = pojoComponent.key
            if (key.startsWith("$")) {
                key = key.substring(1)
            }
        }
        return key
    }
}
