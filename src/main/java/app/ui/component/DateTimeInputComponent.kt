/*
 * Builds a date/time field from a PojoComponent and returns it as a container that holds a label,
 * a keyboard-less input and a divider. The constructor chooses one of three modes from the pojo
 * flags and inputFormat: date only, time only, or combined date and time. Each mode can pre-fill
 * the current time and sets a click listener that opens picker dialogs, which write formatted text
 * into the input. onValueChange also writes text, after TextFormatter processes it. getValue2
 * parses that text with the same patterns and reformats it for output, and the TextWatcher
 * callbacks run the pojo's onSubmit and onTextChange actions.
 */
package app.ui.component

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoComponent
import app.style.styleDivider
import app.style.styleEditText
import app.style.styleLinearLayout
import app.style.styleTextView
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.TextFormatter
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Read-only date/time field. It shows a label, an input that is filled only through pickers,
 * defaults or onValueChange, and a divider. getValue2() converts the displayed text into the output
 * format.
 */
class DateTimeInputComponent(
    context: Context,
    pojo: PojoComponent,
    bridge: ComponentBridge,
) : BaseComponent(context, bridge, pojo), TextWatcher {
    /**
     * createView returns this container, and the init block adds the label, the input and the
     * divider to it in that order.
     */
    private val container: LinearLayout = LinearLayout(context)
    private val label: TextView
    private val input: MyEditText
    /**
     * Set from the input's selectionStart in beforeTextChanged.
     */
    private var previousSelection: Int = 0

    init {
        // Width and height come from the pojo's size strings, which AppTools.parseLayoutSize
        // parses.
        container.styleLinearLayout(
            height = AppTools.parseLayoutSize(pojo.height),
            width = AppTools.parseLayoutSize(pojo.width),
            pojoComponent = pojo,
            bridge = bridge,
        )

        // The label style is fixed here. Only its text comes from the component pojo.
        val labelPojo = PojoComponent().apply {
            textSize = 12f
            textColor = "#b0bec5"
            marginBot = 8
        }

        label = MyTextView(context).apply {
            styleTextView(
                bridge = bridge,
                text = pojo.label,
                pojoComponent = labelPojo,
            )
        }

        // Margins and padding are zero except for the 8 bottom margin, so the text lines up under
        // the label. If the pojo gravity is empty, "LEFT" is used.
        val inputPojo = PojoComponent().apply {
            marginBot = 8
            marginLeft = 0
            marginRight = 0
            marginTop = 0
            paddingLeft = 0
            paddingRight = 0
            paddingTop = 0
            paddingBot = 0
            textSize = pojo.textSize
            gravity = pojo.gravity.ifEmpty { "LEFT" }
        }

        input = MyEditText(context).apply {
            styleEditText(
                bridge = bridge,
                pojoComponent = inputPojo,
                textHint = pojo.hint,
            )
            inputType = InputType.TYPE_NULL // disable keyboard
            // The input cannot take focus, so a tap goes to the click listener set below. Text
            // changes only through pickers, defaults, onValueChange or setText.
            isFocusable = false
            isEnabled
            tag = name
            typeface = AppTools.getNunitoTypeface(context, "regular")
        }

        // isDateOnly is checked before isTimeOnly in both branches below. If neither flag is set,
        // the field takes both a date and a time.
        val isDateOnly = pojo.isDateOnly
        val isTimeOnly = pojo.isTimeOnly
        val isDefault = pojo.isDefault
        val inputFormat = pojo.inputFormat

        // With a blank inputFormat, the fixed patterns used here are the same ones getValue2
        // parses with. A change to one side must be matched on the other.
        if (inputFormat.isBlank()) {
            when {
                isDateOnly -> setupDateField(context, SimpleDateFormat("dd/MM/yyyy"))
                isTimeOnly -> setupTimeField(context, SimpleDateFormat("HH:mm"))
                else -> setupDateTimeField(context, isDefault)
            }
        } else {
            // SimpleDateFormat throws on an invalid pattern before any listener or default text is
            // set. The catch then builds the combined "dd/MM/yyyy - HH:mm:ss" field instead.
            try {
                when {
                    isDateOnly -> setupDateField(context, SimpleDateFormat(inputFormat))
                    isTimeOnly -> setupTimeField(context, SimpleDateFormat(inputFormat))
                    else -> {
                        // With a custom pattern and neither flag, a single pattern formats both
                        // date and time. The click opens a date dialog, then a time dialog.
                        val now = Calendar.getInstance().time
                        val sdf = SimpleDateFormat(inputFormat)
                        val defaultText = sdf.format(now)
                        if (isDefault) input.setText(defaultText)
                        input.setOnClickListener { showDateThenTimePicker(context, this, sdf, it) }
                    }
                }
            } catch (e: Exception) {
                // Fallback to default if inputFormat is invalid
                setupDateTimeField(context, isDefault)
            }
        }

        // Bottom underline/divider
        val dividerPojo = PojoComponent().apply {
            background = "#1e000000"
        }
        // The divider height comes from pojo.underlineHeight. setEnabled and setViewAlpha leave
        // the divider untouched.
        val divider = View(context).apply {
            styleDivider(
                bridge = bridge,
                pojoComponent = dividerPojo,
                height = pojo.underlineHeight,
            )
        }

        // When the input gains focus and its trimmed text is exactly "0", the cursor moves to the
        // start.
        input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val value = input.text.toString().trim()
                if (value == "0") {
                    input.setSelection(0)
                }
            }
        }
        // The watcher is attached only after the setup code above may have set default text. That
        // default therefore does not fire onTextChange or onSubmit actions.
        addSubmitWatcher()
        container.addView(label)
        container.addView(input)
        container.addView(divider)
        // Text that reads as the literal "null" is cleared, so "null" is never shown.
        if(input.text == null || input.text.toString() == "null"){
            input.setText("")
        }
        // The pojo's enabled state is applied last, after all three children are in the container.
        AppTools.setComponentEnabled(this, pojo.isEnable)
    }

    override fun setLabel2(labelStr: String) {
        super.setLabel2(labelStr)
        // super keeps the base component's label state. This line updates the visible TextView.
        label.text = labelStr
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        val str = input.text ?: ""
        val strLen = s?.toString()?.length ?: 0
        // Records the cursor position as it is before the edit.
        previousSelection = input.selectionStart
        if (previousSelection > 0) {
            val sa = str.subSequence(0, previousSelection - 1).toString()
            for (ix in sa) {

            }
        }

       AppTools.parseLongDigits(str.toString())

    }

    /**
     * All watcher work happens in onTextChanged.
     */
    override fun afterTextChanged(s: Editable?) {
    }

    override fun onValueChange(value: String, caller: String) {
        super.onValueChange(value, caller)
        input.setIsFromChangeValue(true)
        // The literal "null" clears the field. A processed value that is null, empty or "null"
        // leaves the current text unchanged.
        if (value == "null") {
            input.setText("")
        } else {
            // The bridge must be set here, or the !! throws.
            val processedValue =
                TextFormatter.processStringWithBridge(value, bridge!!, "from edit text change value")
            if (processedValue != null && processedValue.isNotEmpty() && processedValue != "null") {
                input.setText(processedValue)
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The listener is detached so that setText below does not re-enter onTextChanged, and it
        // is reattached at the end. This listener is only registered when onSubmit or
        // onTextChange is set.
        input.removeTextChangedListener(this)
        val onSubmit = pojoComponent.onSubmit
        if (onSubmit != null && s != null) {
            // When the text holds a newline, it is trimmed before onSubmit runs. Trim removes only
            // leading and trailing whitespace, so "14:30\n" becomes "14:30", but a newline in the
            // middle stays.
            if (s.contains("\n")) {
                input.setText(s.trim())
                runActions(null, onSubmit, null)
            }
        }
        val onTextChange = pojoComponent.onTextChange
        // onTextChange runs on every change, including the submit case above and text set by
        // pickers or onValueChange.
        if (onTextChange != null) {
            runActions(null, onTextChange, null)
        }
        input.addTextChangedListener(this)
    }

    override fun createView(): View {
        // super.createView is called for the base class's work, but the container is what gets
        // returned.
        super.createView()
        return container
    }

    override fun setViewAlpha(alpha: Float) {
        // Only the input fades. The label and divider keep their opacity.
        input.alpha = alpha
    }

    override fun setEnabled(enabled: Boolean) {
        // Only enable/disable the input field, not the underline
        input.isEnabled = enabled
    }

    /**
     * Any parse failure returns "" rather than throwing, so callers get either formatted text or
     * an empty string.
     */
    override fun getValue2(): Any? {
        val rawValue = input.text.toString().trim()

        // Don't process empty values
        if (rawValue.isBlank()) {
            return ""
        }

        // Get input and output formats
        val inputFormat = pojoComponent.inputFormat
        val outputFormat = pojoComponent.outputFormat
        val outputAsInputFormat = pojoComponent.outputAsInputFormat

        if (inputFormat.isBlank()) {
            // If no custom format specified, use standard formatting
            return when {
                // Text that does not match "dd/MM/yyyy" gives an empty value.
                // "25/12/2024" gives "2024-12-25 00:00:00 +0000" on a UTC device.
                pojoComponent.isDateOnly -> {
                    val inputDateFormat = SimpleDateFormat("dd/MM/yyyy")
                    val date = try { inputDateFormat.parse(rawValue) } catch (e: Exception) { return "" }
                    val defaultOutputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
                    val outputDateFormat = if (outputAsInputFormat) inputDateFormat else defaultOutputFormat
                    outputDateFormat.format(date)
                }

                // The pattern has no date fields, so parsing "14:05" lands on 1 January 1970. On a
                // UTC device, the default output is "1970-01-01 14:05:00 +0000".
                pojoComponent.isTimeOnly -> {
                    val inputTimeFormat = SimpleDateFormat("HH:mm")
                    val time = try { inputTimeFormat.parse(rawValue) } catch (e: Exception) { return "" }
                    val defaultOutputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
                    val outputTimeFormat = if (outputAsInputFormat) inputTimeFormat else defaultOutputFormat
                    outputTimeFormat.format(time)
                }

                else -> {
                    try {
                        // Text without " - " makes parseDateTimeRange throw, which gives "".
                        parseDateTimeRange(rawValue, outputAsInputFormat)
                    } catch (e: Exception) {
                        ""
                    }
                }
            }
        }

        // The output pattern is outputFormat unless outputAsInputFormat is set, in which case the
        // value goes out in the input pattern.
        return try {
            // Use custom format
            val inputDateFormat = SimpleDateFormat(inputFormat)
            val finalOutputFormat = if (outputAsInputFormat) inputFormat else outputFormat
            val outputDateFormat = SimpleDateFormat(finalOutputFormat)

            val date = inputDateFormat.parse(rawValue)
            DebugLog.logDebug(
                DateTimeInputComponent::class.java.simpleName,
                "getValue",
                "this is input format: $inputFormat & this is output format: $finalOutputFormat"
            )
            outputDateFormat.format(date)
        } catch (e: Exception) {
            // This fallback handles text in "dd/MM/yyyy - HH:mm:ss" form, which the init fallback
            // writes when the custom pattern was invalid.
            try { parseDateTimeRange(rawValue, outputAsInputFormat) } catch (e2: Exception) { "" }
        }
    }

    // Parses a "date - time" value and reformats it
    private fun parseDateTimeRange(rawValue: String, outputAsInputFormat: Boolean): String {
        // "25/12/2024 - 14:30:00" splits into "25/12/2024" and "14:30:00". By default the date
        // becomes "2024-12-25", and the result is "2024-12-25 14:30:00 +0000" on a UTC device.
        // Parts after the second are ignored.
        val parts = rawValue.split(" - ")
        val datePart = parts[0]
        val timePart = parts[1]

        val inputDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val defaultOutputDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val outputDateFormat = if (outputAsInputFormat) inputDateFormat else defaultOutputDateFormat

        val reformattedDate = outputDateFormat.format(inputDateFormat.parse(datePart))
        val combined = "$reformattedDate $timePart"

        // The time part must include seconds to match this pattern. setupDateTimeField and
        // showDateTimePicker always write HH:mm:ss.
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val parsed = dateTimeFormat.parse(combined)

        val defaultDateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
        return (if (outputAsInputFormat) dateTimeFormat else defaultDateTimeFormat).format(parsed)
    }

    private fun addSubmitWatcher() {
        // With neither action set, no watcher is registered, so the TextWatcher methods never run.
        if (pojoComponent.onSubmit != null || pojoComponent.onTextChange != null) {
            input.addTextChangedListener(this)
        }
    }

    private fun applyDefaultText(sdfFallback: SimpleDateFormat) {
        val now = Calendar.getInstance().time
        val defaultText = sdfFallback.format(now)
        // The default text uses the same format the picker writes and getValue2 parses.
        if (pojoComponent.isDefault) input.setText(defaultText)
    }

    private fun setupDateField(context: Context, sdfFallback: SimpleDateFormat) {
        applyDefaultText(sdfFallback)
        input.setOnClickListener { showDatePicker(context, this, sdfFallback, it) }
    }

    private fun showDatePicker(
        context: Context,
        component: DateTimeInputComponent,
        sdfFallback: SimpleDateFormat,
        view: View,
    ) {
        // The dialog opens on today's date, not on the date currently shown. Calendar and
        // DatePickerDialog both count months from 0, so the month passes through unchanged.
        val calendar = Calendar.getInstance()
        val datePicker = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The calendar keeps the current time of day. Only the fields in sdfFallback's
                // pattern appear in the text.
                val formatted = sdfFallback.format(calendar.time)
                component.input.setText(formatted)
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH],
        )
        datePicker.show()
    }

    private fun setupTimeField(context: Context, sdfFallback: SimpleDateFormat) {
        applyDefaultText(sdfFallback)
        input.setOnClickListener { showTimePicker(this, sdfFallback, it) }
    }

    private fun showTimePicker(
        component: DateTimeInputComponent,
        sdfFallback: SimpleDateFormat,
        view: View,
    ) {
        val calendar = Calendar.getInstance()
        // Passing false shows the dialog in 12-hour mode. The written text still follows
        // sdfFallback, so "HH:mm" gives 24-hour text such as "14:05".
        val timePicker = TimePickerDialog(
            component.context,
            { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                // Seconds are zeroed, so a picked 2:05 PM writes as "14:05" or, with a pattern
                // that shows seconds, as "14:05:00".
                calendar.set(Calendar.SECOND, 0)
                val formatted = sdfFallback.format(calendar.time)
                component.input.setText(formatted)
            },
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            false,
        )
        timePicker.show()
    }

    private fun setupDateTimeField(context: Context, isDefault: Boolean) {
        val now = Calendar.getInstance().time
        val inputDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        // This gives text such as "25/12/2024 - 14:30:05". The " - " separator is what
        // parseDateTimeRange splits on.
        val dateTimeDefault = "${inputDateFormat.format(now)} - ${timeFormat.format(now)}"

        if (isDefault) input.setText(dateTimeDefault)
        input.setOnClickListener { showDateTimePicker(context, this, it) }
    }

    private fun showDateTimePicker(
        context: Context,
        component: DateTimeInputComponent,
        view: View,
    ) {
        val calendar = Calendar.getInstance()
        val datePicker = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // The date is captured as text before the time dialog opens. The same calendar
                // then receives the time.
                val selectedDate = SimpleDateFormat("dd/MM/yyyy").format(calendar.time)

                val timePicker = TimePickerDialog(
                    component.context,
                    { _, hourOfDay, minute ->
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calendar.set(Calendar.MINUTE, minute)
                        calendar.set(Calendar.SECOND, 0)

                        val selectedTime = SimpleDateFormat("HH:mm:ss").format(calendar.time)
                        // The input changes only here. If the time dialog is dismissed, the chosen
                        // date is dropped and the old text stays.
                        component.input.setText("$selectedDate - $selectedTime")
                    },
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    false,
                )
                timePicker.show()
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH],
        )
        datePicker.show()
    }

    private fun showDateThenTimePicker(
        context: Context,
        component: DateTimeInputComponent,
        sdfFallback: SimpleDateFormat,
        view: View,
    ) {
        // One calendar carries the date from the first dialog into the second. The whole custom
        // pattern then formats it in one go.
        val datePicker = Calendar.getInstance()
        val dateDialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                datePicker.set(Calendar.YEAR, year)
                datePicker.set(Calendar.MONTH, month)
                datePicker.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                val timePickerDialog = TimePickerDialog(
                    component.context,
                    { _, hourOfDay, minute ->
                        datePicker.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        datePicker.set(Calendar.MINUTE, minute)
                        datePicker.set(Calendar.SECOND, 0)
                        val formatted = sdfFallback.format(datePicker.time)
                        // Text is written only after both dialogs are confirmed, and it follows
                        // the custom pattern, which getValue2 parses back.
                        component.input.setText(formatted)
                    },
                    datePicker[Calendar.HOUR_OF_DAY],
                    datePicker[Calendar.MINUTE],
                    false,
                )
                timePickerDialog.show()
            },
            datePicker[Calendar.YEAR],
            datePicker[Calendar.MONTH],
            datePicker[Calendar.DAY_OF_MONTH],
        )
        dateDialog.show()
    }
}
