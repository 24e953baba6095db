/*
 * Builds a CheckBox whose initial state comes from the PojoComponent value, either taken literally
 * or read from the bridge variable named after a leading "$". Checking runs the onChecked actions
 * and unchecking runs the onUnChecked actions, both at once and with no view. getValue2 reports
 * the checked state as a Boolean.
 */
package app.ui.component

import android.content.Context
import android.view.View
import android.widget.CheckBox
import app.paket.mile.pojo.PojoComponent
import app.style.styleCheckBox
import app.sync.AppTools

class CheckBoxComponent(
    context: Context,
    parentBridge: ComponentBridge,
    pojoComponent: PojoComponent
) : BaseComponent(context, parentBridge, pojoComponent) {

    private val checkBox: CheckBox = CheckBox(context)

    init {
        checkBox.styleCheckBox(
            AppTools.parseLayoutSize(pojoComponent.width),
            AppTools.parseLayoutSize(pojoComponent.height),
            pojoComponent.label,
            pojoComponent, parentBridge
        )
        checkBox.tag = name

        // A value starting with "$" names a variable of the bridge.
        val defaultValue: Any? = if (pojoComponent.value.startsWith("$")) {
            // For example, "$done" looks up the bridge variable "done".
            val variable = pojoComponent.value.substring(1)
            parentBridge.getVariable(variable)
        } else {
            pojoComponent.value
        }

        // A usable default both sets and locks the box: "true" (any case) checks it and disables
        // it, any other text leaves it unchecked and disabled, and null, empty or "null" leave it
        // untouched.
        if (defaultValue != null && defaultValue.toString().isNotEmpty() && defaultValue.toString() != "null") {
            checkBox.isChecked = defaultValue.toString().toBoolean()
            checkBox.isEnabled = false
        }

        // The listener is registered after the default is applied, so setting the initial state
        // does not run any actions.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) {
                runActions(null, pojoComponent.onChecked, null)
            } else {
                runActions(null, pojoComponent.onUnChecked, null)
            }
        }

        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
    }

    override fun setLabel2(newLabel: String) {
        super.setLabel2(newLabel)
        checkBox.text = newLabel
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        // Any string other than "true" (any case) unchecks the box, and a change of state also
        // fires the listener and its actions.
        checkBox.isChecked = newValue.toBoolean()
    }

    override fun createView(): View {
        super.createView()
        return checkBox
    }

    override fun getValue2(): Any {
        return checkBox.isChecked()
    }

    override fun setEnabled(isEnable: Boolean) {
        checkBox.isEnabled = isEnable
    }
}
