/*
 * MainActivity variant with a title-less window; the feature is requested before super.onCreate
 * adds content.
 */
package app.paket.mile.activity

import android.os.Bundle
import android.view.Window

class DialogActivity: MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
    }
}
