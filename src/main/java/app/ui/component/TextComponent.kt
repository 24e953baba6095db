/*
 * Wraps a TextView styled from the PojoComponent with its label, then replaces that text with
 * DateUtils.formatWithTimeZone and hides the view. Later label or value changes overwrite the
 * displayed text. getValue2 always returns a fresh formatWithTimeZone result rather than the
 * displayed text.
 */
package app.ui.component

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.paket.mile.pojo.PojoComponent
import app.style.styleTextView
import app.sync.AppTools
import app.sync.DateUtils

class TextComponent(
    context: Context,
    pojoComponent: PojoComponent,
    parentBridge: ComponentBridge
) : BaseComponent(context, parentBridge, pojoComponent) {

    private val textView: TextView = TextView(context)

    init {
        val rawDefault = pojoComponent.label
        textView.styleTextView(
            AppTools.parseLayoutSize(pojoComponent.width),
            AppTools.parseLayoutSize(pojoComponent.height),
            rawDefault,
            pojoComponent, parentBridge
        )
        textView.tag = name

        // This overwrites the label passed to styleTextView, and the view starts as GONE.
        textView.text = DateUtils.formatWithTimeZone()
        textView.visibility = View.GONE
    }

    override fun setLabel2(newLabel: String) {
        super.setLabel2(newLabel)
        textView.text = newLabel
    }

    override fun setTextColor2(textColor: String) {
        textView.setTextColor(Color.parseColor(textColor))
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        textView.text = newValue
    }

    override fun createView(): View {
        super.createView()
        return textView
    }

    override fun setViewAlpha(alpha: Float) {
        super.setViewAlpha(alpha)
        textView.alpha = alpha
    }

    /**
     * The result does not depend on the text shown, so values set through onValueChange or
     * setLabel2 are not reported here.
     */
    override fun getValue2(): String {
        return DateUtils.formatWithTimeZone()
    }

    /**
     * Enabling or disabling has no effect on this component.
     */
    override fun setEnabled(isEnable: Boolean) { }
}
