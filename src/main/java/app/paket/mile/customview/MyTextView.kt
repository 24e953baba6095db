/*
 * A text view that sets its typeface from a font file under assets/fonts when it is built: each
 * constructor calls applyCustomFont, which uses the font name from the MyTextView styleable
 * attributes when one is given and otherwise falls back to the default_font string resource.
 */
package app.paket.mile.customview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.paket.mile.R

class MyTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        applyCustomFont(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyCustomFont(attrs)
    }

    // Loads the font file named by the view's attribute from assets/fonts, or the default font
    fun applyCustomFont(attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView)
            // Index 0 is the first attribute declared in the MyTextView styleable; if the
            // attribute is missing this yields null, and the default font is loaded.
            val fontName = typedArray.getString(0)
            if (fontName != null) {
                typeface = Typeface.createFromAsset(context.assets, "fonts/$fontName")
            } else {
                typeface = Typeface.createFromAsset(context.assets, "fonts/" + context.resources.getString(R.string.default_font))
            }
            typedArray.recycle()
        } else {
            typeface = Typeface.createFromAsset(context.assets, "fonts/" + context.resources.getString(R.string.default_font))
        }
    }

}
