/*
 * Wraps a NumberPicker whose starting text, minimum and maximum come from the component
 * definition, each given as a literal or a "$" reference. Changes made in the picker reach this
 * class through ValueChangeListener and run the configured onValueChange actions. Values pushed
 * from outside go through onValueChange into the picker's text.
 */
package app.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import app.view.NumberPicker

class NumberInputComponent(context: Context, pojoComponent: PojoComponent, bridge: ComponentBridge) : BaseComponent(context, bridge, pojoComponent),
    ValueChangeListener {
    private val numberInput: NumberPicker = NumberPicker(context)

    override fun setEnabled(enabled: Boolean) {
        numberInput.isEnabled = enabled
    }

    init {
        numberInput.tag = name
        var maxInput = pojoComponent.maxInput
        val currentValue: String = if (pojoComponent.value.isNotEmpty() ){
            if (pojoComponent.value.contains("$"))
                // A "$" value is read first from the component of that name, and only when that
                // yields nothing from the variable of that name.
                bridge.findComponent(pojoComponent.value)?.getValue2()?.toString() ?: bridge.getVariable(pojoComponent.value).toString()
            else pojoComponent.value
        } else {""}
        val minValue: String = if (pojoComponent.minValue.isNotEmpty())
                if (pojoComponent.minValue.contains("$"))
                    bridge.getVariable(pojoComponent.minValue).toString()
                else pojoComponent.minValue
            else {""}
        val maxValue: String = if (pojoComponent.maxValue.isNotEmpty()) {
                if (pojoComponent.maxValue.contains("$"))
                    bridge.getVariable(pojoComponent.maxValue).toString()
                else pojoComponent.maxValue
            } else {""}


        // A starting value below the minimum is raised to it: min "5" with value "3" shows 5,
        // while value "8" shows 8. Both strings pass through toInt, so they must be whole numbers,
        // or a NumberFormatException is thrown.
        if (minValue.isNotEmpty()) {
            if (currentValue.isNotEmpty()){
                if (minValue.toInt() > currentValue.toInt()) {
                    numberInput.setTextValue(minValue)
                } else {
                    numberInput.setTextValue(currentValue)
                }
            }else{
                numberInput.setTextValue(minValue)
            }
            numberInput.setMinValueNumber(minValue)
        } else {
            // Without a minimum, an empty starting value shows "0".
            if (currentValue.isNotEmpty()){
                numberInput.setTextValue(currentValue)
            }else{
                numberInput.setTextValue("0")
            }
        }
        numberInput.setMaxInputLength(maxInput)
        numberInput.setMaxValue(maxValue)

        numberInput.setOnValueChangeListener(this)
        // The width always wraps, and a blank height wraps as well.
        var params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, if (
                !pojoComponent.height.isBlank()) AppTools.parseLayoutSize(pojoComponent.height)
            else ViewGroup.LayoutParams.WRAP_CONTENT
        )
        numberInput.layoutParams = params
        AppTools.setComponentEnabled(this,pojoComponent.isEnable)
    }

    /**
     * Runs the onValueChange actions without a source view. The new value itself is not used here.
     */
    override fun onValueChanged(value: Any) {
        val onValueChange = pojoComponent.onValueChange
        if (onValueChange != null && onValueChange.size > 0) {
            runActions(null,onValueChange,null)
        }
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        numberInput.setTextValue(newValue)
    }

    override fun createView(): View {
        super.createView()
        return numberInput
    }

    override fun getValue2(): Any? {
            return numberInput.getValue()
        }
}
