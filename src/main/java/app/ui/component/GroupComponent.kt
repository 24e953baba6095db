/*
 * Keeps a list of child components and passes each enable or disable call on to all of them. Value
 * changes go only to the base class, and alpha changes are ignored.
 */
package app.ui.component

import android.content.Context
import app.paket.mile.pojo.PojoComponent

open class GroupComponent(localContext: Context,
                          mainBridge: ComponentBridge?,
                          pojoComponent: PojoComponent
) : BaseComponent(localContext, mainBridge, pojoComponent) {
    val children: MutableList<BaseComponent> = ArrayList()
    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
    }
    override fun setEnabled(enable: Boolean) {
        for (child in children) child.setEnabled(enable)
    }

    override fun setViewAlpha(alphaValue: Float) {
    }
}
