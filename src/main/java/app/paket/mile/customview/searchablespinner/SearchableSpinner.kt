/*
 * Builds a fresh dialog on every click from the spinner's current adapter, pairing each item's
 * text with its position. The filter field narrows only the dialog's own list and leaves the
 * spinner's adapter untouched. A pick maps back to the spinner through the stored position.
 */
package app.paket.mile.customview.searchablespinner

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import app.paket.mile.R

/**
 * Spinner whose click opens a dialog listing the adapter's items under a filter field. Picking an
 * item selects it in the spinner; the positive button closes the dialog.
 */
class SearchableSpinner : AppCompatSpinner {

    private var title: String? = null
    private var positiveButton: String? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setTitle(title: String) {
        this.title = title
    }

    fun setPositiveButton(text: String) {
        positiveButton = text
    }

    /** An item of the dialog's list: its label, and its position in the spinner's adapter. */
    private class Entry(val position: Int, val label: String) {
        override fun toString() = label
    }

    override fun performClick(): Boolean {
        // Without an adapter, the spinner keeps its normal click behaviour.
        val items = adapter ?: return super.performClick()
        // The position is kept because filtering drops items: with A, B and C, and a filter that
        // leaves only C, the tapped row is 0 but C is item 2.
        val entries = (0 until items.count).map { Entry(it, items.getItem(it).toString()) }
        val listAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, entries.toMutableList())
        val filterInput = EditText(context).apply { hint = context.getString(R.string.search) }
        val listView = ListView(context).apply { adapter = listAdapter }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(filterInput)
            addView(listView)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(positiveButton, null)
            .show()
        filterInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // ArrayAdapter's filter keeps labels that begin with the text, or that have a word
                // beginning with it, ignoring case.
                listAdapter.filter.filter(s)
            }
        })
        listView.setOnItemClickListener { _, _, position, _ ->
            listAdapter.getItem(position)?.let { setSelection(it.position) }
            dialog.dismiss()
        }
        // Returning true marks the click as handled, so the normal dropdown does not open.
        return true
    }
}
