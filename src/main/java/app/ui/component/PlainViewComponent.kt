/*
 * Wraps a bare Android View that has no content, styled from the pojo's width, height and other
 * settings. Value changes only reach the base class, enabling and alpha are ignored, and its value
 * is always an empty string.
 */
package app.ui.component

import android.content.Context
import android.view.View
import app.paket.mile.pojo.PojoComponent
import app.style.styleView
import app.sync.AppTools

class PlainViewComponent(context: Context, pojoComponent: PojoComponent, parentBridge: ComponentBridge) :
    BaseComponent(context, parentBridge, pojoComponent) {
    val view: View

    init {
        view = View(context)
        view.styleView(
            AppTools.parseLayoutSize(pojoComponent.width), AppTools.parseLayoutSize(pojoComponent.height), pojoComponent,
            parentBridge
        )
        view.tag = name
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)

    }

    override fun createView(): View {
        super.createView()
        return view
    }


    override fun setEnabled(truth: Boolean) {
    }

    override fun setViewAlpha(alpha: Float) {
    }

    override fun getValue2(): String? {
        return ""
    }
}
