/*
 * Shows a styled TextView whose text passes through TextFormatter with the bridge. An optional
 * textFormat is then applied, and the result is rendered as HTML when isHtml is set. The label is
 * pushed through that same path during construction. When onClick is set, the view gets a ripple
 * background and the click actions are bound to it. The value read back is whatever text is
 * displayed.
 */
package app.ui.component

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.style.styleTextView
import app.sync.AppTools
import app.sync.TextFormatter

class TextComponent2(context: Context, pojoComponent: PojoComponent, parentBridge: ComponentBridge) :
    BaseComponent(context, parentBridge, pojoComponent) {
    lateinit var textView: TextView
    init {
        textView = TextView(context)
        textView.styleTextView(
            AppTools.parseLayoutSize(pojoComponent.width),
            AppTools.parseLayoutSize(pojoComponent.height),
            pojoComponent.label,
            pojoComponent,
            parentBridge
        )
        textView.tag = name
        // Runs after textView is assigned so the label gets full formatting; it dereferences
        // bridge with !!, so a null bridge throws here.
        onValueChange(pojoComponent.label, "from create text")

        if (pojoComponent.onClick != null) {
            // The ripple background is applied only to clickable texts.
            textView.background = context.resources.getDrawable(R.drawable.ripple_effect)
            runActions(textView, pojoComponent.onClick, null)
        }
    }


    override fun setLabel2(newLabel: String) {
        super.setLabel2(newLabel)
        // Unlike onValueChange, this skips TextFormatter, textFormat and the "-" fallback.
        textView.text = AppTools.toSpanned(newLabel, pojoComponent.isHtml)

    }

    override fun setTextColor2(textColor: String) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as an
        // empty one.
        textView.setTextColor(Color.parseColor(textColor))
    }


    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        var text = TextFormatter.processStringWithBridge(newValue, bridge!!, "from create Text")

        // The literal string "null" counts as no format.
        if (pojoComponent.textFormat != null && pojoComponent.textFormat.isNotEmpty() && pojoComponent.textFormat != "null") {
            text = AppTools.applyTextFormat(text, pojoComponent.textFormat)
        }
        // An empty result or the text "null" is shown as "-", for example when a bridge variable
        // could not be resolved to text.
        if (text.isNotEmpty() && text != "null") {
            textView.text = AppTools.toSpanned(text, pojoComponent.isHtml)
        }
        else{
            textView.text = "-"
        }
    }

    override fun createView(): View {
        super.createView()
        return textView
    }

    override fun setEnabled(truth: Boolean) {
        textView.isEnabled = truth
    }

    override fun setViewAlpha(alpha: Float) {
        super.setViewAlpha(alpha)
        textView.alpha = alpha
    }

    override fun getValue2(): String? {
        // Returns the displayed text, so this can be "-" or formatted text rather than the raw
        // value passed in.
        return textView.text.toString()
    }

}
