/*
 * Both constructors load the same font asset, "fonts/" plus the default_font string, so the font
 * applies whether the button is built in code or inflated from XML.
 */
package app.paket.mile.customview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import app.paket.mile.R

/**
 * Button in the app's default font.
 */
class MyButton : AppCompatButton {

    constructor(context: Context) : super(context) {
        typeface = Typeface.createFromAsset(context.assets, "fonts/" + context.resources.getString(R.string.default_font))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        typeface = Typeface.createFromAsset(context.assets, "fonts/" + context.resources.getString(R.string.default_font))
    }
}
