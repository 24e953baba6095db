/*
 * Builds a labelled text field. The init block puts a label, a MyEditText and an underline view
 * into an inner vertical layout, and places that inside an outer container that createView
 * returns. The inputType string, split on "|", sets the keyboard flags and the length filters, and
 * decides whether the component listens to its own text. For money-like types, beforeTextChanged
 * records the length, the cursor position and the separator count. onTextChanged then reformats
 * the digits, runs the configured actions and calls restoreCursor to put the cursor back.
 * getValue2 turns the text back into a Double or Long by type, and onValueChange writes external
 * values through applyValue on the UI thread.
 */
package app.ui.component

import android.app.TimePickerDialog
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import app.paket.mile.activity.MainActivity
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoComponent
import app.style.styleEditText
import app.style.styleLinearLayout
import app.style.styleTextView
import app.style.styleView
import app.style.parseDigits
import app.sync.AppTools
import app.sync.TextFormatter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

class InputComponent(context: Context, pojoComponent: PojoComponent, bridge: ComponentBridge?) : BaseComponent(context, bridge, pojoComponent), TextWatcher {
    private val labelView: TextView
    private val editText: MyEditText
    /**
     * Text length before the current edit, set in beforeTextChanged; restoreCursor compares it
     * with the new length to tell whether the text grew.
     */
    private var previousLength = 0
    private var selectionBefore = 0
    /**
     * Count of ',' and '.' before the cursor before the edit; it is updated only when the cursor
     * was past position 0.
     */
    private var separatorCountBefore = 0
    private var lastNumeric: Long = 0
    /**
     * Maps each inputType token to Android InputType flags. The money types map to the plain
     * number class, so the separators come only from formatValue; unknown tokens add no flags.
     */
    private val inputTypeFlags: Map<String, Int> = mapOf(
        "text" to InputType.TYPE_CLASS_TEXT,
        "number" to InputType.TYPE_CLASS_NUMBER,
        "double" to (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL),
        "phone" to InputType.TYPE_CLASS_PHONE,
        "email" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
        "idr" to InputType.TYPE_CLASS_NUMBER,
        "nullable_money" to InputType.TYPE_CLASS_NUMBER,
        "money" to InputType.TYPE_CLASS_NUMBER,
        "date" to InputType.TYPE_CLASS_DATETIME
    )

    /**
     * Outer layout sized from the component's width and height, and returned by createView.
     */
    private var container: LinearLayout

    /**
     * Opens a TimePickerDialog set to the current time in 12-hour mode. On selection, it writes
     * the time into the time ref and the field, then hides the soft keyboard.
     */
    private fun showTimePicker(context: Context, time: Ref.ObjectRef<String>, pojoComponent: PojoComponent,
                               pojoStyle: Ref.ObjectRef<PojoComponent>, bridge: ComponentBridge?, it: View?) {
        val calendar = Calendar.getInstance()
        val timeSetListener =
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)

                // "HH:mm" writes 24-hour text, so 2:05 PM becomes "14:05" even though the dialog
                // shows 12-hour mode.
                time.element = SimpleDateFormat("HH:mm").format(calendar.time).toString()
                editText.setText(time.element)

                val viewBehind = View(context)
                viewBehind.styleView(
                    height = pojoComponent.underlineHeight,
                    bridge = bridge,
                    pojoComponent = pojoStyle.element!!
                )

                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        TimePickerDialog(context, timeSetListener,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE], false).show()
    }

    /**
     * When the field gains focus, asks the bridge to refresh the layout. If the field holds only
     * "0", the cursor goes to the start, so typed digits land before the zero.
     */
    private fun onFocusChanged(bridge: ComponentBridge?, view: View, hasFocus: Boolean) {
        if (hasFocus) {
            bridge?.refreshLayout()
            val value = editText.text.toString().trim()
            if (value == "0") {
                editText.setSelection(0)
            }
        }
    }

    /**
     * Casts the context to MainActivity to reach runOnUiThread, so this component needs a
     * MainActivity context.
     */
    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        (context as MainActivity).runOnUiThread { applyValue(newValue) }
    }

    init {
        // Left and right padding move to the inner container, so the outer one is styled with them
        // zeroed and the padding is not applied twice.
        val pojoContainer = PojoComponent()
        pojoContainer.paddingLeft = pojoComponent.paddingLeft
        pojoContainer.paddingRight = pojoComponent.paddingRight
        val inputContainer = LinearLayout(context)
        // Width -1 and height -2 are the LayoutParams values MATCH_PARENT and WRAP_CONTENT.
        inputContainer.styleLinearLayout(
            width = -1,
            height = -2,
            orientation = "VERTICAL",
            pojoComponent = pojoContainer,
            bridge = bridge
        )
        pojoComponent.paddingLeft = 0
        pojoComponent.paddingRight = 0
        container = LinearLayout(context)
        container.styleLinearLayout(
            width = AppTools.parseLayoutSize(pojoComponent.width),
            height = AppTools.parseLayoutSize(pojoComponent.height),
            orientation = "VERTICAL",
            pojoComponent = pojoComponent,
            bridge = bridge
        )
        // Puts the original padding back, so pojoComponent is unchanged once init is done.
        pojoComponent.paddingLeft = pojoContainer.paddingLeft
        pojoComponent.paddingRight = pojoContainer.paddingRight

        // A mutable holder shared with the time-picker click closure. It is reassigned for the
        // label, the field and then the underline, so the closure reads the underline style.
        val pojoStyle = Ref.ObjectRef<PojoComponent>()
        pojoStyle.element = PojoComponent()
        pojoStyle.element!!.textSize = 12f
        pojoStyle.element!!.textColor = "#b0bec5"
        pojoStyle.element!!.marginBot = 8
        labelView = MyTextView(context)
        labelView.styleTextView(
            text = pojoComponent.label,
            pojoComponent = pojoStyle.element!!,
            bridge = bridge
        )

        pojoStyle.element = PojoComponent().apply {
            marginBot = 8
            textSize = pojoComponent.textSize
            // An empty gravity falls back to "LEFT".
            gravity = pojoComponent.gravity.ifEmpty { "LEFT" }
        }
        editText = MyEditText(context)
        editText.styleEditText(
            textHint = pojoComponent.hint,
            pojoComponent = pojoStyle.element!!,
            bridge = bridge
        )

        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
        editText.tag = name
        editText.typeface = AppTools.getNunitoTypeface(context, "regular")

        // A value beginning with "$" names a bridge variable: "$total" shows
        // bridge.getVariable("total"). With a null bridge this shows "null", which a later step
        // clears. The literal "null" is never shown.
        if (!pojoComponent.value.isNullOrEmpty() && pojoComponent.value != "null") {
            val value = pojoComponent.value
            if (value!!.startsWith("$")) {
                val varName = value.substring(1)
                editText.setText(bridge?.getVariable(varName).toString())
            } else {
                editText.setText(value)
            }
        }
        val timePicker = pojoComponent.isTimePicker
        val time = Ref.ObjectRef<String>()
        time.element = ""
        // In time-picker mode, a tap on the field opens the picker.
        if (timePicker) {
            editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            editText.setOnClickListener { showTimePicker(context, time, pojoComponent, pojoStyle, bridge, it) }
        }

        // The keyboard's Done action runs the onSubmit actions.
        editText.setOnEditorActionListener(SubmitActionListener(pojoComponent, this))

        // Underline view: a translucent dark line whose height is underlineHeight.
        val viewBehind = View(context)
        pojoStyle.element = PojoComponent().apply { background = "#1e000000" }
        viewBehind.styleView(
            height = pojoComponent.underlineHeight,
            bridge = bridge,
            pojoComponent = pojoStyle.element!!
        )

        // Tokens are ORed together, so "text|email" combines both flag sets. The double and money
        // tokens also attach this component as a TextWatcher.
        if (pojoComponent.inputType.isNotEmpty()) {
            var flags = 0
            for (type in pojoComponent.inputType.split("|")) {
                if (inputTypeFlags.containsKey(type)) {
                    flags = flags or inputTypeFlags[type]!!
                }
                if (type == "double" || type == "nullable_money" || type == "idr" || type == "money") {
                    editText.addTextChangedListener(this)
                }
            }
            // If no token is found in the map, flags stays 0.
            editText.inputType = flags
        }

        editText.setOnFocusChangeListener { view, hasFocus -> onFocusChanged(bridge, view, hasFocus) }
        // Attaches the watcher when onSubmit or onTextChange is set. Removing it before adding
        // keeps it from being registered twice when it was already attached above.
        setupSubmitWatcher()
        inputContainer.addView(labelView)
        inputContainer.addView(editText)
        inputContainer.addView(viewBehind)
        container.addView(inputContainer)

        // Clears the literal "null" that an unresolved variable can leave.
        if ((editText.text == null) || (editText.text.toString() == "null")) editText.setText("")

        // A maxLength of -1 or lower adds no limit.
        if (pojoComponent.maxLength > -1) editText.filters = editText.filters + InputFilter.LengthFilter(pojoComponent.maxLength)

        // This matches the whole inputType string, so a combined value such as "number|phone" gets
        // none of these filters.
        when (pojoComponent.inputType) {
            "number" -> editText.filters = editText.filters + InputFilter.LengthFilter(15)
            "phone" -> {
                // Accepts a non-blank insert only if it is exactly one digit or '+', and only
                // allows '+' at position 0. A pasted "123" is dropped because the regex matches a
                // single character. Blank input passes through unchanged.
                val phoneFilter = { source: CharSequence, _: Int, _: Int, _: Spanned, dstart: Int, _: Int ->
                    if (source.isNotBlank()) {
                        val isDigit = source.toString().matches(Regex("[0-9+]"))
                        val isNotPlusSignFirst = (source.toString() == "+" && dstart > 0)
                        if (!isDigit || isNotPlusSignFirst) ""
                        else source
                    } else source
                }
                editText.filters = editText.filters + InputFilter(phoneFilter)
            }
            "idr", "money", "nullable_money" -> editText.filters = editText.filters + InputFilter.LengthFilter(19)

            else -> {}
        }

        // A tap anywhere in the inner container focuses the field.
        inputContainer.setOnClickListener { view -> focusAndMoveCursor(view) }
    }

    fun openKeyboard() {
        focusAndMoveCursor(editText)
    }

    /**
     * Focuses the field, moves the cursor to the end and shows the keyboard. An out-of-range
     * selection is swallowed so the keyboard still opens.
     */
    private fun focusAndMoveCursor(it: View) {
        editText.requestFocus()
        val end = (editText.text?.length?: 0)
        try {
            editText.setSelection(end)
        } catch (e: IndexOutOfBoundsException) {
            // setSelection -> bad selection
        }
        AppTools.showKeyboard(editText)
    }

    /**
     * Marks the change as coming from code before setting text. "null" clears the field; other
     * values go through TextFormatter with a bridge that must be non-null. An empty or "null"
     * result leaves the text as it is.
     */
    private fun applyValue(newValue: String) {
        editText.setIsFromChangeValue(true)
        if (newValue == "null") {
            editText.setText("")
        } else {
            val value = TextFormatter.processStringWithBridge(newValue, bridge!!, "from edit text change value")
            if (value != null) {
                if (value.isNotEmpty() && value != "null") editText.setText(value)
            }
        }
    }

    fun parseLong(value: String): Long {
        return value.parseDigits()
    }

    /**
     * Detaches itself first so that setText calls made while formatting or submitting don't
     * re-enter this method, and reattaches at the end. The order is: format, submit on newline,
     * text-change actions, then restore the cursor.
     */
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        editText.removeTextChangedListener(this)
        val type = pojoComponent.inputType
        if ((type == "nullable_money") || (type == "idr") || (type == "money")) {
            formatValue(charSequence)
        }
        val submitAction = pojoComponent.onSubmit
        if (submitAction != null) {
            // A newline in the text counts as a submit: the text is trimmed and onSubmit runs.
            if (charSequence?.contains("\n") == true) {
                editText.setText(charSequence.trim())
                runActions(null, submitAction, null)
            }
        }
        val actionOnTextChange = pojoComponent.onTextChange
        if (actionOnTextChange != null) {
            runActions(null, actionOnTextChange, null)
        }
        if ((type == "nullable_money") || (type == "idr") || (type == "money")) {
            restoreCursor()
        }
        editText.addTextChangedListener(this)
    }

    /**
     * Re-renders the digits with US grouping: typing "12345" as money gives "12,345". For idr the
     * "IDR " prefix is added. For nullable_money, empty text stays empty, while the other types
     * are always reformatted.
     */
    fun formatValue(charSequence: CharSequence?) {
        val isIndonesia: Boolean = pojoComponent.inputType == "idr"
        val symbol = if (isIndonesia) {
            "IDR "
        } else ""
        val formatter = if (isIndonesia) {
            DecimalFormat.getInstance(Locale.US)
        } else if (pojoComponent.inputType == "money" || pojoComponent.inputType == "nullable_money") {
            DecimalFormat.getInstance(Locale.US)
        } else null
        var formattedString = ""
        if (charSequence.toString().isNotEmpty() || pojoComponent.inputType != "nullable_money") {
            val parsed = if (lastNumeric == 0L) {
                AppTools.parseLongDigits(charSequence.toString())
            } else {
                AppTools.parseLongDigits(charSequence.toString())
            }
            // With no symbol, the template's leading space is removed by the trim below.
            formattedString = "$symbol ${formatter?.format(parsed) ?: "0"}"
        }
        editText.setText(formattedString.trim())
    }

    /**
     * Counts separators before the cursor, leaving out the character just before it. For "1,234"
     * with the cursor at 5, the counted prefix is "1,23", which gives 1.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        val editable = editText.text ?: ""
        if (s != null) previousLength = editable.toString().length
        selectionBefore = editText.selectionStart
        if (selectionBefore > 0) {
            val substring = editable.subSequence(0, selectionBefore - 1).toString()
            var e = 0
            for (i in substring.indices) if ((substring[i] == ',') || (substring[i] == '.')) e += 1
            separatorCountBefore = e
        }
        lastNumeric = AppTools.extractLong(editable.toString())
    }

    override fun afterTextChanged(s: Editable?) {}

    fun setupSubmitWatcher() {
        val actionOnSubmit = pojoComponent.onSubmit
        if (actionOnSubmit != null || pojoComponent.onTextChange != null) {
            editText.removeTextChangedListener(this)
            editText.addTextChangedListener(this)
        }
    }

    fun parseDouble(value: String): Double = if (value.isEmpty() || value == "-" || value == ".") 0.0 else value.toDouble()

    // Puts the cursor back after formatting, shifting it past separators that were inserted before it
    fun restoreCursor() {
        val length = editText.text?.length ?: 0
        // Base position: one step forward if the text grew, unchanged if the cursor was at the
        // end, otherwise one step back. Example: "123" with the cursor at 3, then typing "4",
        // gives "1,234"; the length goes from 3 to 5, so the base is 4.
        var newSelection = if (selectionBefore <= length) {
            try {
                when {
                    (previousLength < length) -> selectionBefore + 1
                    (selectionBefore == length) -> selectionBefore
                    (selectionBefore > 0) -> selectionBefore - 1
                    else -> 0
                }
            } catch (e: IndexOutOfBoundsException) {
                length
            }
        } else length

        val currentString = editText.text.toString()
        // Moves one further right if a separator now sits before the cursor. In the example, the
        // prefix "1,2" has 1 comma against 0 before, so the cursor lands at 5, the end.
        if (selectionBefore > 0) {
            var countAfter = 0
            if (newSelection > 0) {
                val substring = currentString.substring(0, newSelection - 1)
                for (c in substring) {
                    if ((c == ',') || (c == '.')) countAfter += 1
                }
            }
            if (separatorCountBefore < countAfter) newSelection += 1
        }
        // Clamped so setSelection never goes past the text.
        if (newSelection >= currentString.length) newSelection = currentString.length
        editText.setSelection(newSelection)
    }

    override fun setLabel2(label: String) {
        super.setLabel2(label)
        labelView.text = label
    }

    /**
     * The base view is built but the outer container is what gets returned.
     */
    override fun createView(): View {
        super.createView()
        return container
    }

    /**
     * Trimmed text converted by type. "double" goes through parseDouble. "idr", "money" and
     * "number" go through parseDigits to a Long. An empty nullable_money stays "". Other types
     * return the string.
     */
    override fun getValue2(): Any? {
        var value: Any? = editText.text.toString().trim()
        value = when (pojoComponent.inputType) {
            "double" -> parseDouble(value.toString())
            "idr", "money" -> parseLong(value.toString())
            "number" -> parseLong(value.toString())
            "nullable_money" -> {
                if ((value.toString() == "")) ""
                else parseLong(value.toString())
            }
            else -> value
        }
        return value
    }

    /**
     * Gives the field focus again after the base reset.
     */
    override fun reset() {
        super.reset()
        editText.requestFocus()
    }

    /**
     * Only the field changes its enabled state; the label is left as it is.
     */
    override fun setEnabled(enable: Boolean) {
        editText.isEnabled = enable
    }

    override fun setViewAlpha(alphaValue: Float) {
        editText.alpha = alphaValue
    }

    /**
     * On the IME Done action, runs onSubmit. Returning false leaves the event unconsumed, so the
     * default Done handling still happens.
     */
    class SubmitActionListener(private val component: PojoComponent, private val inputComponent: InputComponent) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val actionOnSubmit = component.onSubmit
                if (actionOnSubmit != null) inputComponent.runActions(null, actionOnSubmit, null)
            }
            return false
        }
    }
}
