/*
 * Declares a callback receiving a clicked Android View together with its Int position.
 */
package app.callback

import android.view.View

interface ViewCallback {
    fun onItemClick(view: View, position: Int)
}
