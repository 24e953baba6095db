/*
 * Styles an EditText from a PojoComponent: text size in sp, text colour, background tint, initial
 * text and hint, enabled state, layout params and gravity. It returns the same view for chaining.
 */
package app.style

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.ViewCompat
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import app.ui.component.ComponentBridge

fun EditText.styleEditText(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    text: String = "",
    textHint: String = "",
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): EditText {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, pojoComponent.textSize.toFloat())
    // Color.parseColor throws IllegalArgumentException on an empty or malformed colour string.
    // Unlike styleButton, there is no empty check on either colour.
    setTextColor(Color.parseColor(pojoComponent.textColor))
    ViewCompat.setBackgroundTintList(
        this,
        ColorStateList.valueOf(Color.parseColor(pojoComponent.backgroundTintColor))
    )
    setText(text)
    setHint(textHint)

    isEnabled = pojoComponent.isEnable
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    gravity = AppTools.parseGravity(pojoComponent.gravity)
    return this
}
