/*
 * Provides an integer input with plus and minus buttons around an edit field whose text is
 * reformatted with ',' grouping as the user types. The buttons step the stored value and write it
 * into the field; the attached NumberTextWatcher then parses, clamps and reformats the text, and
 * once the text matches its formatted form it stores the value and notifies the listener. Two
 * limit modes exist: when maxInputGlobal is 0 the value is clamped to
 * minValueGlobal..maxValueGlobal, otherwise only the formatted text length is capped. The child
 * views are created in initView, so editText and the buttons must exist before any other method
 * runs.
 */
package app.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton

import app.paket.mile.R
import app.paket.mile.customview.MyEditText
import app.sync.AppTools
import app.ui.component.ValueChangeListener

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

class NumberPicker : FrameLayout {
    var listener: ValueChangeListener? = null
    lateinit var btnPlus: ImageButton
    lateinit var btnMin: ImageButton
    private lateinit var editText: MyEditText
    /**
     * Lower bound used by decrement and the watcher only while maxInputGlobal is 0; the watcher
     * also resets unparseable text to this value when it is positive.
     */
    var minValueGlobal: Int = 0
    /**
     * Maximum formatted length in characters, with 0 meaning no length limit; any non-zero value
     * turns off the min/max value clamping in both the buttons and the watcher.
     */
    var maxInputGlobal: Int = 0
    var maxValueGlobal: Int = Int.MAX_VALUE
    /**
     * Last value stored by the buttons, setTextValue, valueNumber or a settled watcher pass;
     * getValue reads the text instead of this field.
     */
    private var value: Int = 0

    constructor(context: Context) : super(context) {
        initView(null)
    }

    /**
     * Steps up by one, refused at maxValueGlobal only in value-limit mode; in length mode the
     * watcher reverts the text if the formatted result grows too long. setText re-enters the
     * watcher, so the listener can receive the displayed String as well as this Int.
     */
    fun increment() {
        if(maxInputGlobal == 0 && value >= maxValueGlobal){
            return
        }
        value++
        editText.setText(value.toString())
        listener?.onValueChanged(value)
        editText.setSelection(editText.text.toString().length) // Cursor di akhir
    }

    fun decrement() {
        if(maxInputGlobal == 0 && value <= minValueGlobal){
            return
        }
        value--
        editText.setText(value.toString())
        listener?.onValueChanged(value)
        editText.setSelection(editText.text.toString().length) // Cursor di akhir
    }

    /**
     * Strings that are not an Int are ignored without notifying; otherwise the value is stored,
     * written to the field (which runs the watcher and may reformat, clamp and notify with a
     * String) and then reported as an Int.
     */
    fun setTextValue(newValue: String) {
        val intValue = newValue.toIntOrNull() ?: return
        value = intValue
        editText.setText(value.toString())
        listener?.onValueChanged(value)
    }

    /**
     * Builds the children only when attrs is null, which is what the single constructor passes,
     * and wires the button clicks and the text watcher here.
     */
    fun initView(attrs: AttributeSet?) {
        if (attrs == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.component_number_picker, null, false)
            btnPlus = view.findViewById(R.id.btnPlus)
            btnMin = view.findViewById(R.id.btnMin)
            editText = view.findViewById(R.id.edtNumber)
            // One DecimalFormat with ',' as the grouping separator is created here and shared with
            // the watcher for every formatting pass.
            val df = DecimalFormat()
            val otherSymbols = DecimalFormatSymbols()
            otherSymbols.groupingSeparator = ','
            df.decimalFormatSymbols = otherSymbols
            btnPlus.setOnClickListener {
                increment()
            }

            btnMin.setOnClickListener {
                decrement()
            }
            // Selecting all on focus means the first typed digit replaces the whole number.
            editText.setSelectAllOnFocus(true)
            editText.addTextChangedListener(NumberTextWatcher(df,this))
            addView(view)
        }
    }
    /**
     * Parses the current text rather than the stored value and returns a Long boxed as Any; when
     * the text contains '-', a positive parse result is negated, so a parse of 1200 becomes -1200.
     */
    fun getValue():Any{
        val input = editText.text.toString()
        val integerValue = if (input.contains('-')){
            val interI = AppTools.parseLongFromText(input)
            if(interI>0) interI*(-1) else interI
        } else {
            AppTools.parseLongFromText(input)
        }
        return integerValue
    }

    /**
     * The setter stores the value only, with no text update and no listener call, so the watcher
     * can record a value without triggering itself again.
     */
    var valueNumber: Int
        get() = value
        set(value) {
            this.value = value
        }

    /**
     * Disabling also hides both buttons with GONE; enabling shows them again.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText.isEnabled = enabled
        if(enabled){
            btnPlus.visibility = VISIBLE
            btnMin.visibility = VISIBLE
        } else {
            btnPlus.visibility = GONE
            btnMin.visibility = GONE
        }
    }
    /**
     * Converts a digit count into a formatted length by adding one separator per full group of
     * three after the first digit, e.g. 7 digits gives 7 + 6/3 = 9, the length of 1,234,567. Zero
     * leaves the previous setting in place.
     */
    fun setMaxInputLength(maxInputLength: Int) {
        if(maxInputLength!=0){
            this.maxInputGlobal = (maxInputLength)+((maxInputLength-1)/3)
        }
    }

    /**
     * Strings that are not a valid Int are ignored and keep the old bound; setMinValueNumber
     * follows the same rule.
     */
    fun setMaxValue(maxValue: String) {
        val output = maxValue.toIntOrNull() ?: return
        maxValueGlobal = output
    }

    fun setMinValueNumber(minValue: String) {
        val output = minValue.toIntOrNull() ?: return
        minValueGlobal = output
    }


    /**
     * Does all of its work in onTextChanged: parse, apply the sign, clamp, format, check the
     * length, repair the cursor, then either rewrite the text or commit the value. Rewriting calls
     * setText, which re-enters this watcher; the nested pass sees text equal to its formatted form
     * and commits it.
     */
    class NumberTextWatcher(private val format: DecimalFormat, private val numberPicker: NumberPicker) : TextWatcher {
        /**
         * Text as it stood before the current edit, used to revert an over-long entry and to
         * detect a change in the separator count.
         */
        private var previousText = ""

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            previousText = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val typed = s.toString()
            var number = AppTools.parseLongFromText(typed)

            // A '-' anywhere turns a positive parse negative, and the result is then held within
            // the Int range so the later toInt calls cannot overflow.
            if (typed.contains('-') && number > 0) {
                number *= -1
                if (number < Int.MIN_VALUE) {
                    number = Int.MIN_VALUE.toLong()
                }
            } else if (number > Int.MAX_VALUE) {
                number = Int.MAX_VALUE.toLong()
            }

            // Value clamping applies only in value-limit mode; e.g. with a max of 100, typing 150
            // formats as 100 and the text is rewritten.
            if(numberPicker.maxInputGlobal == 0){
                if (number > numberPicker.maxValueGlobal) {
                    number = numberPicker.maxValueGlobal.toLong()
                } else if (number < numberPicker.minValueGlobal) {
                    number = numberPicker.minValueGlobal.toLong()
                }
            }

            // Format angka ke dengan 3-digit grouping
            var formatted = format.format(number)
            // In length mode, a result longer than maxInputGlobal, or one character longer when
            // negative to allow for '-', is replaced by the previous text.
            if (numberPicker.maxInputGlobal != 0) {
                if (formatted.contains('-') && formatted.length > numberPicker.maxInputGlobal + 1) {
                    formatted = previousText
                } else if (formatted.contains('-').not() && formatted.length > numberPicker.maxInputGlobal) {
                    formatted = previousText
                }
            }

            // Counts ',' and '.' before and after the edit; when the counts differ, the cursor is
            // moved back one place.
            val prevCommaCount = previousText.count { it == ',' || it == '.' }
            val currCommaCount = typed.count { it == ',' || it == '.' }

            if (prevCommaCount != currCommaCount) {
                val newPos = numberPicker.editText.selectionStart - 1
                if (newPos >= 0) {
                    numberPicker.editText.setSelection(newPos)
                }
            }

            // Replace text dan atur cursor biar gak loncat
            if (typed != formatted) {
                val editText= numberPicker.editText
                // The cursor shifts by the change in length, e.g. typing the fifth digit of 12345
                // with the cursor at 5 gives 12,345 and a cursor at 5 + 1 = 6; positions outside
                // the new text are skipped.
                val lastPosition = editText.selectionStart
                numberPicker.editText.setText(formatted)

                // Pastikan posisi cursor tidak melebihi panjang teks
                val newPosition = lastPosition + (formatted.length - typed.length)
                if (newPosition >= 0 && newPosition <= numberPicker.editText.text.toString().length) {
                    numberPicker.editText.setSelection(newPosition)
                }
            } else if(typed.replace(",","").toIntOrNull()!=null){
                val defaultV =numberPicker.editText.text.toString().replace(",","")
                numberPicker.valueNumber = defaultV.toInt()
                numberPicker.listener?.onValueChanged(numberPicker.editText.text.toString())
            }
            else {
                // Text that equals its formatted form but is not an Int is reset to "0", or to
                // minValueGlobal when that is positive; the reset re-enters this watcher.
                if(numberPicker.minValueGlobal<=0){
                    numberPicker.editText.setText("0")
                } else {
                    numberPicker.editText.setText(numberPicker.minValueGlobal.toString())
                }
            }

        }

        override fun afterTextChanged(p0: Editable?) {

        }
    }

    fun setOnValueChangeListener(onValueChange: ValueChangeListener) {
        this.listener = onValueChange
    }
}
