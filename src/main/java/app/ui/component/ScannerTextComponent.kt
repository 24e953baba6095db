/*
 * Builds a one-line input for scanned or typed text. A container holds a row with a label and a
 * text field, followed by a keyboard button and a barcode button, and all of it is styled from one
 * PojoComponent during construction. Text reaches the field from the initial value, from
 * onValueChange or from the user, and getValue2 reads it back trimmed. When onSubmit actions
 * exist, the component watches its own field and runs them once a newline appears. The barcode
 * button loads an action template from a raw resource, puts this component's name into it and
 * hands it to ActionHandler, so that path needs a non-null bridge.
 */
package app.ui.component

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.paket.mile.R
import app.paket.mile.customview.MyTextView
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoComponent
import app.style.styleLinearLayout
import app.style.styleTextView
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.TextFormatter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.InputStream
import java.util.Scanner

class ScannerTextComponent(context: Context, pojoComponent: PojoComponent, bridge: ComponentBridge?) :
    BaseComponent(context, bridge, pojoComponent), TextWatcher {
    /**
     * Holds the shown text; onValueChange writes it, getValue2 reads it, and reset and
     * onTextChanged act on it.
     */
    private val editText: TextInputEditText
    private val gson = Gson()
    private val keyboardButton: ImageView
    private val barcodeButton: ImageView
    private val inputLayout: TextInputLayout
    private val fieldRow: LinearLayout
    private val label : TextView
     /**
      * Root of the view tree, returned by createView.
      */
     private val containerLayout: LinearLayout
init {
    // Negative 8 dp in pixels. If dpToPx(8) returns 16, margin is -16: the input layout and field
    // move 16 px up and the field 8 px left, while the keyboard button negates it back to +16 px
    // on each side.
    val margin = AppTools.dpToPx(8) * -1
    val boxHeight = AppTools.dpToPx(36)
    // A positive parsed width selects the fixed-size branches below; any other result makes the
    // input layout and field fill their row.
    val width = AppTools.parseLayoutSize(pojoComponent.width)

    // This is set on the passed PojoComponent itself, so any other holder of that object sees the
    // white background too.
    pojoComponent.background = "#ffffff"
    val newComponent = withDefaultPadding(pojoComponent)

    // Container
    containerLayout = LinearLayout(context).apply {
        // A positive width lets the container wrap its children; the fixed size is applied to the
        // field further down.
        if (width > 0) {
            styleLinearLayout(
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                "HORIZONTAL",
                newComponent,
                bridge
            )
        } else {
            // A blank width leaves styleLinearLayout's default; a non-blank width that parsed as
            // non-positive is passed on unchanged.
            if (newComponent.width.isBlank()) {
                // Width is left to its default
                styleLinearLayout(
                    height = AppTools.parseLayoutSize("WRAP_CONTENT"),
                    orientation = "HORIZONTAL",
                    pojoComponent = newComponent,
                    bridge = bridge
                )
            } else {
                styleLinearLayout(
                    width,
                    AppTools.parseLayoutSize("WRAP_CONTENT"),
                    "HORIZONTAL",
                    newComponent,
                    bridge
                )
            }
        }
    }
    // Row holding the label and the input field
    val componentPojo = PojoComponent().apply {
        // Only size and vertical centering are copied into this fresh PojoComponent, so the row
        // takes none of the outer background or padding.
        this.width  = pojoComponent.width
        this.height = pojoComponent.height
        this.gravity = "CENTER_VERTICAL"

    }
    fieldRow = LinearLayout(context).apply {
        // Blank, MATCH_PARENT and FILL_PARENT widths stretch the row; any other width makes it
        // wrap around the label and field.
        if (componentPojo.width.isBlank() ||
            componentPojo.width.contains("MATCH_PARENT") ||
            componentPojo.width.contains("FILL_PARENT")) {
            styleLinearLayout(
                AppTools.parseLayoutSize("FILL_PARENT"),
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                pojoComponent = componentPojo,
                bridge = bridge
            )
        } else {
            styleLinearLayout(
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                pojoComponent = componentPojo,
                bridge = bridge
            )
        }
    }

    // TextInputLayout
    inputLayout = TextInputLayout(context).apply {
        // Both branches turn the hint off and add a clear-text icon; they differ only in width,
        // wrap content for a fixed width and match parent otherwise.
        if (width > 0) {
            layoutParams = LinearLayout.LayoutParams(
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = margin
            }
            isHintEnabled = false
            endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
        } else {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = margin
            }
            isHintEnabled = false
            endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
        }
    }

    // EditText
    editText = TextInputEditText(context).apply {
        val autoWidth = AppTools.dpToPx(144)

// Convert pojoComponent.width to px (if valid)
        val ownWidthPx = try {
            // Reads the width as a whole number of dp; blank, MATCH_PARENT or any other
            // non-integer text gives -1.
            AppTools.dpToPx(pojoComponent.width.toInt())
        } catch (_: NumberFormatException) {
            -1 // invalid or empty width
        }

        // Positive widths below the default width are raised to it
        val widthPx = if (width > 0) {
            // A width of "100" gives 100 dp, below 144 dp, so the field gets 144 dp; "200" keeps
            // 200 dp. A width that parsed as positive but is not an integer keeps -1, which
            // LayoutParams reads as MATCH_PARENT.
            if (ownWidthPx <= 0 || ownWidthPx > autoWidth) {
                ownWidthPx
            } else {
                autoWidth
            }
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Apply final width
        val params = LinearLayout.LayoutParams(
            widthPx,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = margin / 2
        params.topMargin = margin

        layoutParams = params
        // minimum height
        minHeight = AppTools.dpToPx(48)
       background = ContextCompat.getDrawable(context, R.drawable.selector_field_underline)
        if (pojoComponent.name.isNotBlank()) tag = pojoComponent.name
        typeface = AppTools.getNunitoTypeface(context, pojoComponent.textStyle)
        textSize = pojoComponent.textSize.toFloat()
        setTextColor(Color.parseColor(pojoComponent.textColor))

        // A value such as "$city" is looked up as city through the bridge, and a missing bridge or
        // variable sets empty text. Empty values and the literal "null" leave the field untouched.
        pojoComponent.value?.let {
            if (it.isNotEmpty() && it != "null") {
                if (it.startsWith("$")) {
                    val variableName = it.substring(1)
                    val variableValue = bridge?.getVariable(variableName)?.toString() ?: ""
                    setText(variableValue)
                } else {
                    setText(it)
                }
            }
        }
        if (pojoComponent.focusOnStart) requestFocus()
        // The cursor stays hidden while the text stays selectable. The keyboard button opens the
        // soft keyboard through showKeyboard.
        isCursorVisible = false
        setTextIsSelectable(true)
    }

    // Keyboard button
    keyboardButton = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(boxHeight,boxHeight,).apply {
            setMargins((margin*(-(1))), (margin*(-(1))), (margin*(-(1))), (margin*(-(1))))}
        setImageResource(R.drawable.ic_keyboard_blue_81)
        background = ResourcesCompat.getDrawable(resources, R.drawable.ripple_effect, null)
        setOnClickListener { showKeyboard(context) }
    }

    // Barcode button
    barcodeButton = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(boxHeight, boxHeight)
        setImageResource(R.drawable.ic_barcode_blue_72)
        background = ResourcesCompat.getDrawable(resources, R.drawable.ripple_effect, null)
        setOnClickListener { scanBarcode(context) }
    }
// Fixed size and colour for the label, separate from the field's own text style.
val label2 = PojoComponent().apply {
    textSize = 12f
    textColor= "#b0bec5"
}
    label = MyTextView(context).apply {
        styleTextView(text = pojoComponent.label, pojoComponent = label2, bridge = bridge)
    }

    // The order of these calls sets the left-to-right order: label then field inside the row, then
    // the row, keyboard button and barcode button inside the container.
    inputLayout.addView(editText)
    fieldRow.addView(label)
    fieldRow.addView(inputLayout)
    containerLayout.addView(fieldRow)
    containerLayout.addView(keyboardButton)
    containerLayout.addView(barcodeButton)
    // The listener is attached only after the initial text is set, so an initial value with a
    // newline cannot fire onSubmit during construction.
    attachTextListener()
    AppTools.setComponentEnabled(this, pojoComponent.isEnable)

}

    override fun setLabel2(newLabel: String) {
        super.setLabel2(newLabel)
        label.text = newLabel
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        // The literal "null" clears the field. Any other value is expanded by TextFormatter with
        // the bridge, which must be non-null here, and an empty or "null" result keeps the current
        // text.
        if (newValue == "null"){
            editText.setText("")
        }else{
            val label = TextFormatter.processStringWithBridge(newValue, bridge!!, "ScannerEditText")

            if (label.isNotEmpty() && label != "null"){
                editText.setText(label)
            }
        }

    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun createView(): View {
        // The result of super.createView is discarded; the container built in init is what gets
        // shown.
        super.createView()
        return containerLayout
    }

    /**
     * Returns the trimmed text, e.g. "  123 " gives "123", or "" when the Editable is null.
     */
    override fun getValue2(): Any? {
        super.getValue2()
        val text =editText.text
        if (text != null) {
            return text.toString().trim()
        }
        return ""
    }

    override fun reset() {
        super.reset()
        editText.requestFocus()

        // Focuses the field and moves the caret to the end of the text, or to 0 when there is
        // none.
        editText.setSelection(if (editText.text == null) 0 else editText.text!!.length)
    }

    override fun setEnabled(enabled: Boolean) {
           inputLayout.isEnabled = enabled
           editText.isEnabled = enabled
           // The buttons stay enabled and only stop reacting to clicks.
           keyboardButton.isClickable = enabled
           barcodeButton.isClickable = enabled
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Detaching first stops the setText below from calling back into this method. Re-attaching
        // at the end keeps later edits watched. A newline, such as one sent after a scan, runs
        // onSubmit once, after trim strips leading and trailing whitespace.
        editText.removeTextChangedListener(this)
        if (pojoComponent.onSubmit != null) {
            if (s != null && s.contains("\n")) {
                editText.setText(s.trim())
                runActions(null, pojoComponent.onSubmit ,null)
            }
        }
        editText.addTextChangedListener(this)
    }
    fun attachTextListener() {
        // The field is watched only when onSubmit actions exist.
        if (pojoComponent.onSubmit != null) {
            editText.addTextChangedListener(this)
        }
    }

    fun scanBarcode(context: Context) {
        val inputStream: InputStream = this.context.resources.openRawResource(R.raw.action_scanner)
        // The "\\A" delimiter makes next() return the whole resource as one string, and use closes
        // the scanner and its stream. An empty resource makes next() throw NoSuchElementException.
        val scanner = Scanner(inputStream).useDelimiter("\\A")

        val jsonString = scanner.use { it.next() }

        val jsonObject = gson.fromJson(jsonString, JsonObject::class.java)
        // Placeholders are replaced in the JSON tree before it is mapped to PojoAction.
        this.replaceComponentName(jsonObject)
        val gson2 = gson.fromJson(jsonObject, PojoAction::class.java)
        // The bridge must be non-null. The handler gets the context parameter, while the template
        // is read through this.context.
        val actionHandler = ActionHandler(context, this.bridge!!)
        actionHandler.runAction(gson2)
    }

    fun showKeyboard(context: Context) {
        // reset gives the field focus first, because showSoftInput acts on the focused view.
        reset()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The Gson round trip gives a separate copy of the pojoComponent property, so these changes
     * never reach it. Padding is read from component, and 0 counts as unset: left paddings 0 and 4
     * become 16 and 4, and the other sides default to 8.
     */
    fun withDefaultPadding(component: PojoComponent): PojoComponent {
        val newComponent: PojoComponent = gson.fromJson(
            gson.toJson(pojoComponent),
            PojoComponent::class.java
        )

        newComponent.paddingLeft = if (component.paddingLeft == 0)16 else component.paddingLeft
        newComponent.paddingRight = if (component.paddingRight == 0) 8 else component.paddingRight
        newComponent.paddingTop = if (component.paddingTop == 0) 8 else component.paddingTop
        newComponent.paddingBot = if (component.paddingBot == 0) 8 else component.paddingBot
        newComponent.gravity = "CENTER_VERTICAL"
        return newComponent
    }


    fun replaceComponentName(jsonObject: JsonObject) {
        // Walks one object level. Array elements are handled recursively and must be objects,
        // because asJsonObject is called outside the try.
        for (key: String in jsonObject.keySet()) {
            if (jsonObject.get(key) is JsonArray) {
                val array = jsonObject.get(key).asJsonArray
                for (obj in array) {
                    val newObject = obj.asJsonObject
                    this.replaceComponentName(newObject)
                }
            } else {
                try {
                    // Objects not inside an array and JSON nulls throw on asString; the exception
                    // is logged and those values stay unchanged.
                    val value = jsonObject.get(key).asString
                    // Number and boolean values are compared as strings too. With name "scan1",
                    // "componentName.text" becomes "scan1.text".
                    if (value.contains("componentName")) {
                        jsonObject.addProperty(
                            key,
                            value.replace("componentName", this.pojoComponent.name)
                        )
                    }
                } catch (e: Exception) {
                    DebugLog.logDebug("Component Take Picture Exception " + e.message)
                }
            }
        }
    }
}
