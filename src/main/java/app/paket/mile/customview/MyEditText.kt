/*
 * Both constructors load the font asset named by default_font from fonts/. The change-value flag
 * starts false and keeps whatever was last set until it is set again.
 */
package app.paket.mile.customview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import app.paket.mile.R

/**
 * EditText in the app's default font. The components mark text they set themselves with
 * [setIsFromChangeValue].
 */
class MyEditText : AppCompatEditText {

    var isFromChangeValue = false

    constructor(context: Context) : super(context) {
        typeface = Typeface.createFromAsset(context.assets, "fonts/" + context.resources.getString(R.string.default_font))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        typeface = Typeface.createFromAsset(context.assets, "fonts/" + context.resources.getString(R.string.default_font))
    }

    fun setIsFromChangeValue(fromChangeValue: Boolean) {
        // Nothing here resets the flag; it stays true until it is set to false.
        isFromChangeValue = fromChangeValue
    }
}
