/*
 * Styles a TextView from a PojoComponent: text, size in sp, colour, Nunito typeface, gravity and
 * layout params. The view is hidden when the text is empty. It may also write a default gravity
 * back into the component.
 */
package app.style

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import app.ui.component.ComponentBridge

fun TextView.styleTextView(
    width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    text: String = "",
    pojoComponent: PojoComponent, bridge: ComponentBridge?,
): TextView {

    this.text = text

    setTextSize(TypedValue.COMPLEX_UNIT_SP, pojoComponent.textSize.toFloat())

    setTextColor(Color.parseColor(pojoComponent.textColor))

    typeface = AppTools.getNunitoTypeface(context, pojoComponent.textStyle)

    // An empty gravity is written back into the PojoComponent as "CENTER_VERTICAL", so the shared
    // object is changed for every later reader.
    if (pojoComponent.gravity.isEmpty()) {
        pojoComponent.gravity = "CENTER_VERTICAL"
    } else {
        pojoComponent.gravity
    }
    gravity = AppTools.parseGravity(pojoComponent.gravity)

    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    // Empty text sets the view to GONE. Nothing here sets it back to VISIBLE when it is restyled
    // with text.
    if (text.isEmpty()) {
        visibility = View.GONE
    }
    return this
}
