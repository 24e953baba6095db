/*
 * A form field that stacks a caption, a dropdown Spinner and a thin divider in one LinearLayout,
 * then returns that layout from createView. Options come from the pojo's own suggestions or from a
 * bridge variable turned into PojoSuggestion items. setSuggestions2 copies them into both
 * pojoComponent.suggestions and the adapter's labels and picks a start index. The item-selected
 * listener is attached only on the first touch or by enableSelectionListener, so earlier
 * selections made in code run no actions. selectedIndex is shared state: selection code writes it
 * and getValue2 reads the suggestion at that position.
 */
package app.form.dropdown

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoSuggestion
import app.style.styleLinearLayout
import app.style.styleTextView
import app.style.styleView
import app.sync.AppTools
import app.sync.PrefsStore
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge

class DropdownComponent (ctx: Context, bridge: ComponentBridge?, pojo: PojoComponent) : BaseComponent(ctx, bridge, pojo){
    private val layoutL = LinearLayout(ctx)
    private val labelView: TextView
    private val spinner: Spinner
    /**
     * Backing list of the adapter; it must stay index-aligned with pojoComponent.suggestions
     * because handleSelection and getCurrentSuggestion use one position for both.
     */
    private val labels = ArrayList<String>()
    private val adapter: ArrayAdapter<String>
    private var selectedIndex = 0
    // Listener sebagai property
    private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            handleSelection(pos)
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
    /** Flag: jalankan ulang handleSelection saat index terpilih tidak berubah */
    private var isListenerEnabled = true
    init {
        layoutL.styleLinearLayout(AppTools.parseLayoutSize(pojo.width), AppTools.parseLayoutSize(pojo.height) , pojoComponent = pojo, bridge = bridge)

        // The adapter holds labels by reference, so clearing or adding labels and then calling
        // notifyDataSetChanged refreshes the spinner.
        adapter = ArrayAdapter(ctx, R.layout.spinner_default, labels)

        labelView = TextView(ctx)
        val lblStyle = PojoComponent().apply { textSize = 12f; textColor = "#b0bec5"; marginBot = 8 }
        labelView.styleTextView(text = pojo.label, pojoComponent = lblStyle, bridge = bridge)
        spinner = Spinner(ctx, Spinner.MODE_DROPDOWN)
        val spStyle = PojoComponent().apply { textSize = 16f; marginBot = 8; width = pojo.width; height = pojo.height; visibility = "visible"}
        spinner.styleView(pojoComponent = spStyle, bridge = bridge)
        spinner.setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))
        spinner.setTag("from start true")
        adapter.notifyDataSetChanged()
        adapter.setDropDownViewResource(R.layout.spinner_drop_list)
        spinner.adapter = adapter

        // This must run after spinner.adapter is set because setSuggestions2 ends in
        // spinner.setSelection; a null result becomes an empty list, leaving labels empty and the
        // index at 0.
        setSuggestions2(resolveSuggestions(pojo)?: arrayListOf())

        val dv = View(ctx).apply { styleView(height = 2, pojoComponent = PojoComponent().apply { background = "#1e000000" }, bridge = bridge) }
        layoutL.addView(labelView); layoutL.addView(spinner); layoutL.addView(dv)
        val vis = pojo.visibility
        // Any visibility string other than these two, including an empty one, shows the layout.
        when(vis) {
            "invisible" -> layoutL.visibility = View.INVISIBLE
            "gone" -> layoutL.visibility = View.GONE
            else -> layoutL.visibility = View.VISIBLE
        }

        // Returning false lets the spinner still handle the touch; from then on user picks reach
        // handleSelection.
        spinner.setOnTouchListener { _, _ ->
            spinner.onItemSelectedListener = itemSelectedListener
            false
        }
        AppTools.setComponentEnabled(this, pojo.isEnable)
    }

    /** Set value tanpa memicu listener item selected */
    fun setValueSilently(value: String, notify: Boolean) {
        // With the listener removed and pre-draw deferral off, onValueChange selects at once and
        // prev is false, so no actions run; isListenerEnabled stays false until
        // setListenerEnabled(true).
        isListenerEnabled = false
        spinner.onItemSelectedListener = null
        pojoComponent.isTriggerWithVTO = false
        onValueChange(value, "change value without on selected")
    }

    private fun buildSuggestions(list: MutableList<MutableMap<String, Any?>>): List<PojoSuggestion> {
        val result = mutableListOf<PojoSuggestion>()
        // A leading "$" is stripped, e.g. "$name" reads item["name"]; an empty key reads
        // "listItemSubTitle".
        val key = if (pojoComponent.key.isNotEmpty()) {
            pojoComponent.key.let { if (it.startsWith("$")) it.substring(1) else it }
        }
        else "listItemSubTitle"
        for (item in list) {
            val suggestion = PojoSuggestion()
            suggestion.label = "${item[key]}"
            // The value comes from "id" when present, otherwise it is the label text; a missing
            // key gives the label "null".
            suggestion.value = if(item.contains("id")) "${item["id"]}" else suggestion.label
            ((if (item.contains("id")) item["id"] else item[key]) as? Number)?.toDouble()?.takeIf { it % 1.0 == 0.0 }?.let {
                // Whole numeric values are normalised, e.g. 12.0 becomes "12"; other values
                // keep their text as is.
                suggestion.value = it.toLong().toString()
            }
            suggestion.mapData = mutableMapOf()
            suggestion.mapData.putAll(item)
            // The flag is parsed from its text, so a value such as 1.0 makes toInt throw.
            suggestion.isDefault = (if(item.containsKey("isDefault")) "${item["isDefault"]}".toInt() else 0)
            result.add(suggestion)
        }
        // Prepend placeholder jika hasDefault=false
        if (!pojoComponent.hasDefault) {
            // The placeholder shifts every real option up by one position.
            result.add(0, PojoSuggestion().apply {
                label = "Pilih"
                value = "-1"
            })
        }
        return result
    }

    /** Cari suggestions dari parent component (dicari berdasar nama) */
    private fun findParentSuggestions(): List<PojoSuggestion>? {
        // Null when there is no bridge or no component registered under this component's name.
        val parent = bridge?.findComponent(pojoComponent.name)?.pojoComponent ?: return null
        return resolveSuggestions(parent)
    }

    private fun getSelectedLabel(): String? = spinner.selectedItem?.toString()?.takeIf { it.isNotBlank() }

    private fun getSelectedSuggestion(): PojoSuggestion? {
        val keyVal = getValue2()?.takeIf { it.isNotBlank() } ?: return null
        val suggestion = pojoComponent.suggestions?.find { it.value == keyVal } ?: return null
        return suggestion
    }

    /**
     * getCurrentSuggestion — ambil suggestion pada selectedIndex.
     */
    private fun getCurrentSuggestion(): PojoSuggestion? {
        // priority 1: suggestions sendiri
        pojoComponent.suggestions?.takeIf { it.isNotEmpty() }?.let { return it[selectedIndex] }
        // priority 2: suggestions dari parent
        val parentSuggestions = findParentSuggestions() ?: return null
        // The bridge list may be shorter than the current position.
        if (parentSuggestions.size <= selectedIndex) return null
        val suggestion = parentSuggestions[selectedIndex]
        // label suggestion parent harus sama dengan yang ditampilkan spinner sekarang
        if (suggestion.label != getSelectedLabel()) return null
        return suggestion
    }

    /** Resolve suggestions: static list atau variable dari bridge */
    @Suppress("UNCHECKED_CAST")
    private fun resolveSuggestions(pojo: PojoComponent): List<PojoSuggestion>? {
        val sug = pojo.suggestionData
        var suggestions: List<PojoSuggestion>? = pojo.suggestions

        if (suggestions == null && sug.isNotBlank()) {
            // substring(1) drops the first character of the variable reference; a result that is
            // not a list leaves suggestions null.
            val raw = bridge?.getVariable(sug.substring(1))
            if (raw is MutableList<*>) suggestions = buildSuggestions(raw as MutableList<MutableMap<String, Any?>>)
        }
        // toList returns a new list, so setSuggestions2 can clear pojoComponent.suggestions
        // without emptying the list it is copying from.
        return suggestions?.toList()
    }

    override fun getValue2(): String? {
        // Falls back to the spinner's shown text when no suggestion resolves.
        return getCurrentSuggestion()?.value ?: getSelectedLabel()
    }
    /**
     * Returns the caption text, not the selected option.
     */
    override fun getText2(): String = labelView.text.toString()

    fun getSuggestionMapData(): MutableMap<String, Any?>?  = getCurrentSuggestion()?.mapData

    /**
     * Each suggestion whose label matches the chosen row and has onClick runs its actions, but
     * only when a task is stored under SHARED_SELECTED_TASK_ID; onSuggestionClick then runs for
     * any pick.
     */
    private fun handleSelection(position: Int) {
        selectedIndex = position
        val refresher = pojoComponent.suggestions
        refresher?.forEach {
            if(it.label.equals(labels[position]) && it.onClick != null) {
                val sharedPrefKey = PrefsStore.getString2("SHARED_SELECTED_TASK_ID", "")
                val selectedTask = AppTools.getSelectedTask(sharedPrefKey)
                if (selectedTask != null) {
                    runActions(null, it.onClick!!, selectedTask);
                }
            }
        }
        if (pojoComponent.onSuggestionClick != null  && pojoComponent.onSuggestionClick!!.size > 0) {
            runActions(null, pojoComponent.onSuggestionClick, null);
        }
    }

    /** Aktifkan listener item selected */
    fun enableSelectionListener() {
        spinner.onItemSelectedListener = itemSelectedListener
    }

    fun setListenerEnabled(enabled: Boolean) {
        isListenerEnabled = enabled
    }

    /** Set selection; kalau index sama dan p1 true, handleSelection dijalankan langsung */
    fun setSelectedIndex(p1: Boolean, index: Int) {
        // A missed lookup, e.g. -1, falls back to position 0.
        val selIndex = if (index > -1) index else 0
        // A Spinner does not report a selection that does not change, so handleSelection is called
        // directly here; the comparison must happen before selectedIndex is overwritten.
        if (selIndex == selectedIndex && p1) {handleSelection(selIndex)}
        selectedIndex = selIndex
        spinner.setSelection(selIndex)
    }

    override fun setLabel2(value: String) {
        super.setLabel2(value); labelView.text = value
    }

    override fun onValueChange(value: String, triggerBy: String) {

        super.onValueChange(value, triggerBy)
        // The listener flag is captured before the selection work and passed on as p1.
        val prev =  isListenerEnabled
        var index = -1
        spinner.setTag("from change value ${isListenerEnabled}")
        // The whole "$"-prefixed string, including the "$", is handed to the bridge.
        val valueVal = if (value.startsWith("$")) {
            bridge?.getVariable(value)
        } else value;

        // findLast means that with duplicate values the last one wins; no match keeps -1.
        index = pojoComponent.suggestions?.withIndex()?.findLast { it.value.value == valueVal }?.index ?: index

        if (pojoComponent.isTriggerWithVTO) {
            // Selection waits until just before the next draw; the listener removes itself, so it
            // runs once, and returning false skips that frame.
            spinner.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    setSelectedIndex(prev, index)
                    spinner.viewTreeObserver?.removeOnPreDrawListener(this)
                    return false
                }
            })
        } else {
            setSelectedIndex(prev, index)
        }
    }

    override fun createView(): View {
        super.createView()
        return layoutL
    }

    /**
     * Only the spinner is disabled; the caption stays as it is.
     */
    override fun setEnabled(enabled: Boolean) {
        spinner.isEnabled = enabled
    }

    override fun setViewAlpha(alpha: Float) {
        layoutL.alpha = alpha
    }

    fun onStateChanged(state: Boolean) {
    }

    fun setSuggestions2(suggestion: List<PojoSuggestion>) {
        // This local copy of the flag is passed unchanged to setSelectedIndex.
        val isListenerEnabled = isListenerEnabled
        var index = -1 // default to first item
        // pojoComponent.value is looked up in the bridge as written.
        val matchValue = bridge?.getVariable(pojoComponent.value) ?: null
        labels.clear()
        if(pojoComponent.suggestions == null) pojoComponent.suggestions = mutableListOf();
        // The list is refilled in place, so anything holding pojoComponent.suggestions sees the
        // new options.
        pojoComponent.suggestions?.clear()
        pojoComponent.suggestions?.addAll(suggestion);
        suggestion.withIndex().forEach { op ->
            labels.add(op.value.label)
            // A bound value takes priority over isDefault; if isDefault is 1 on items 1 and 3,
            // index 3 wins.
            if(matchValue != null && matchValue.toString().isNotEmpty()) {
                if (op.value.value == matchValue) index = op.index
            } else if(op.value.isDefault == 1) {
                index = op.index
            }
        }

        adapter.notifyDataSetChanged()
        // The adapter is notified first so the chosen index is in range for setSelection.
        setSelectedIndex(isListenerEnabled, index)
    }

    @Suppress("UNCHECKED_CAST")
    fun setSuggestionsFromRaw(rawValue: Any?) {
        // Input that is not a list is ignored and the current options stay.
        if (rawValue is MutableList<*>) {
            setSuggestions2(buildSuggestions(rawValue as MutableList<MutableMap<String, Any?>>))
        }
    }
}
