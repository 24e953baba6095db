/*
 * Extension functions that style specific view types from a PojoComponent. Each styling function
 * sets layout params through AppTools.createLayoutParams and returns the same view for chaining.
 * Some also set text, colour, Nunito typeface, gravity, orientation or an image. Buttons and
 * checkboxes take the theme's selectableItemBackground as their background. parseDigits turns any
 * string into a Long built from its digits.
 */
package app.style

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import app.ui.component.ComponentBridge
import io.paperdb.R

/**
 * Only layout params are applied. Width defaults to MATCH_PARENT and height to WRAP_CONTENT.
 */
fun View.styleView(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): View {
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    return this
}

/** A full-width line of the given height, styled from pojo (its background colour) as styleView does. */
fun View.styleDivider(
    height: Int,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): View = styleView(ViewGroup.LayoutParams.MATCH_PARENT, height, pojoComponent, bridge)

/**
 * Unlike the others, this function has no size defaults, so callers must pass both dimensions.
 */
fun WebView.styleWebView(
    width: Int, height: Int,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): View {
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    return this
}

fun Button.styleButton(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    text: String = "",
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): Button {
    this.text = text
    // An empty textColor keeps the button's existing colour. A non-empty but malformed one makes
    // parseColor throw.
    if (pojoComponent.textColor.isNotEmpty()) {
        setTextColor(Color.parseColor(pojoComponent.textColor))
    }
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    typeface = AppTools.getNunitoTypeface(context, pojoComponent.textStyle)

    // Apply material ripple effect
    val attrs = intArrayOf(R.attr.selectableItemBackground)
    val typedArray = context.obtainStyledAttributes(attrs)
    // If the theme does not resolve the attribute, getResourceId returns 0, and
    // setBackgroundResource(0) clears the background.
    setBackgroundResource(typedArray.getResourceId(0, 0))
    // The TypedArray must be recycled after it is read and must not be used afterwards.
    typedArray.recycle()

    return this
}


fun CheckBox.styleCheckBox(
    width: Int,
    height: Int,
    text: String,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): CheckBox {
    this.text = text
    if (pojoComponent.textColor.isNotEmpty()) {
        // The colour check, typeface and ripple background are the same as in styleButton.
        setTextColor(Color.parseColor(pojoComponent.textColor))
    }
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    typeface = AppTools.getNunitoTypeface(context, pojoComponent.textStyle)


    // Apply material ripple effect
    val attrs = intArrayOf(R.attr.selectableItemBackground)
    val typedArray = context.obtainStyledAttributes(attrs)
    setBackgroundResource(typedArray.getResourceId(0, 0))
    typedArray.recycle()

    return this
}


fun LinearLayout.styleLinearLayout(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    orientation: String? = "VERTICAL",
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): LinearLayout {
    // Any orientation containing "HORIZONTAL" (such as "HORIZONTAL_SCROLL") or exactly "TOOLBAR"
    // gives HORIZONTAL. Null or anything else gives VERTICAL.
    this.orientation = when {
        orientation?.contains("HORIZONTAL") == true || orientation == "TOOLBAR" -> LinearLayout.HORIZONTAL
        else -> LinearLayout.VERTICAL
    }

    // An empty gravity leaves the layout's current gravity unchanged.
    if (pojoComponent.gravity.isNotEmpty()) {
        gravity = AppTools.parseGravity(pojoComponent.gravity)
    }
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    return this
}


fun NestedScrollView.styleNestedScrollView(
    width: Int,
    height: Int,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): NestedScrollView {
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    return this
}


fun ImageView.styleImageView(
    width: Int,
    height: Int,
    value: String,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): ImageView {
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    // An empty value loads nothing, so the view keeps any image it already had.
    if (value.isNotEmpty()) {
        AppTools.loadImageIntoView(
            value,
            this
        )
    }
    return this
}

fun FrameLayout.styleFrameLayout(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    pojoComponent: PojoComponent,
    bridge: ComponentBridge?,
): FrameLayout {
    layoutParams = AppTools.createLayoutParams(
        width,
        height,
        pojoComponent,
        this,
        bridge
    )
    return this
}

/**
 * Drops every non-digit character and parses what is left. For example, "+62 812-34" gives
 * 6281234, "-5" gives 5 and "1.5" gives 15. A string with no digits gives 0.
 */
fun String.parseDigits(): Long {
    return try {
        this.replace("[^0-9]".toRegex(), "")
            .ifEmpty { "0" }.toLong()
    } catch (nfe: NumberFormatException) {
        // Digit strings too large for a Long fail to parse, and they also return 0.
        0
    }
}
