/*
 * Shows a two-button choice whose stored value is -1 when the bad button is highlighted, 1 for the
 * good button and 0 when neither is highlighted. Clicks go through applyValue, which repaints the
 * buttons via selectBad, selectGood or selectNeutral, stores the value and notifies the listener
 * with the string it was given. Enabling and disabling take effect through the isEnabled getter,
 * which attaches or clears the click listeners each time it is read.
 */
package app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.paket.mile.R
import app.sync.DebugLog
import app.ui.component.ValueChangeListener

class SegmentedControl : FrameLayout {
    var listener: ValueChangeListener? = null
    lateinit var btnSegmentedBad: TextView
    lateinit var btnSegmentedGood: TextView
    /**
     * Holds -1, 0 or 1 when set through applyValue or the select methods; setValueStatus stores
     * any Int without repainting.
     */
    private var value: Int = 0
    constructor(context: Context) : super(context) {
        initView(null)
    }
    /**
     * Only "-1", "1" and "0" change the state; any other string is logged and leaves the state and
     * colours as they were, yet the listener is still called with it.
     */
    fun applyValue(newValue: String) {
        when (newValue) {
            "-1" -> {
                selectBad()
                this.value = -1
            }
            "1" -> {
                selectGood()
                this.value = 1
            }
            "0" -> {
                selectNeutral()
                this.value = 0
            }
            else -> {
                DebugLog.logDebugContext(
                    context,
                    "Component Segmented only support value [-1,0,1]"
                )
            }
        }
        listener?.onValueChanged(newValue)

    }

    /**
     * Clears both highlights. No button calls this, so the neutral state is reached only through
     * applyValue("0") or a direct call.
     */
    fun selectNeutral() {
        btnSegmentedBad.setBackgroundColor(Color.TRANSPARENT)
        btnSegmentedBad.setTextColor(ContextCompat.getColor(context, R.color.text_color_segmented))

        btnSegmentedGood.setBackgroundColor(Color.TRANSPARENT)
        btnSegmentedGood.setTextColor(ContextCompat.getColor(context, R.color.text_color_segmented))
        this.value=0
    }
    /**
     * Sets WRAP_CONTENT params on itself and inflates the layout only when attrs is null, as the
     * single constructor passes; the listeners are bound at once, so a new control is clickable.
     */
    fun initView(attrs: AttributeSet?) {
        if (attrs == null) {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val view = LayoutInflater.from(context).inflate(R.layout.component_segmented, null, false)
            addView(view)

            // Get views
            btnSegmentedBad = view.findViewById(R.id.btnSegmentedBad)
            btnSegmentedGood = view.findViewById(R.id.btnSegmentedGood)

            // Set click listeners
            bindClickListeners()
        }
    }
    /**
     * Each select method paints one button and resets the other to transparent with the shared
     * text colour, so at most one button is highlighted.
     */
    fun selectBad() {
        btnSegmentedBad.setBackgroundColor(ContextCompat.getColor(context, R.color.bad_segmented))
        btnSegmentedBad.setTextColor(Color.WHITE)
        btnSegmentedGood.setBackgroundColor(Color.TRANSPARENT)
        btnSegmentedGood.setTextColor(ContextCompat.getColor(context, R.color.text_color_segmented))
        this.value=-1
    }

    fun selectGood() {
        btnSegmentedGood.setBackgroundColor(ContextCompat.getColor(context, R.color.good_segmented))
        btnSegmentedGood.setTextColor(Color.WHITE)
        btnSegmentedBad.setBackgroundColor(Color.TRANSPARENT)
        btnSegmentedBad.setTextColor(ContextCompat.getColor(context, R.color.text_color_segmented))
        this.value=1

    }
    /**
     * Returns the stored Int boxed as Any; getValueStatus returns the same value typed as Int.
     */
    fun getValue():Any{
        return value
    }
    fun getValueStatus(): Int {
        return value
    }

    /**
     * Stores without repainting or notifying, so the buttons can show a different state until the
     * next select call.
     */
    fun setValueStatus(value: Int) {
        this.value = value
    }
    /**
     * Clicking the already highlighted button does not clear it; it applies the same value again
     * and notifies again.
     */
    fun bindClickListeners() {
        btnSegmentedBad?.setOnClickListener {
            applyValue("-1")
        }

        btnSegmentedGood?.setOnClickListener {
            applyValue("1")
        }
    }
    // Override isEnabled
    override fun isEnabled(): Boolean {
        // Listeners are attached or removed when this getter runs; setEnabled reads it.
        val enabled = super.isEnabled()
        if (enabled) {
            // Re-bind click listeners when enabled
            bindClickListeners()
        } else {
            // Remove click listeners when disabled
            btnSegmentedBad?.setOnClickListener(null)
            btnSegmentedGood?.setOnClickListener(null)
        }
        return enabled
    }

    /**
     * Reading isEnabled after the super call applies the new state to the click listeners.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        isEnabled
    }


    fun setOnValueChangeListener(onValueChange: ValueChangeListener) {
        this.listener = onValueChange
    }
}
