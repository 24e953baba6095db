/*
 * Wraps a SegmentedControl whose two segment texts come from the comma-separated label. Incoming
 * values are passed to applyValue, and getValue2 reads the control's value. The enabled state is
 * applied from the PojoComponent after the segments have been set up.
 */
package app.ui.component

import android.content.Context
import android.view.View
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import app.view.SegmentedControl

class SegmentedComponent(
    context: Context,
    pojoComponent: PojoComponent,
    parentBridge: ComponentBridge
) : BaseComponent(context, parentBridge, pojoComponent){

    val segmentedControl: SegmentedControl = SegmentedControl(this.context)

    init {
        segmentedControl.tag = name
        setupSegments()
        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
    }


    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        segmentedControl.applyValue(newValue)
    }

    override fun createView(): View {
        super.createView()
        return segmentedControl
    }

    override fun getValue2(): Any? {
        return segmentedControl.getValue()
    }

    override fun setEnabled(isEnable: Boolean) {
        segmentedControl.isEnabled = isEnable
    }

    // The label holds the two segment texts separated by a comma.
    private fun setupSegments() {
        var label = this.pojoComponent.label
        // Without a comma, both segment texts stay as the control sets them. For "Yes, No, Maybe"
        // only "Yes" and "No" are used, after trimming.
        if (label.contains(",")) {
            val parts = label.split(",")
            if (parts.size > 1) {
                val leftText = parts[0].trim()
                val rightText = parts[1].trim()
                segmentedControl.btnSegmentedGood.text = leftText
                segmentedControl.btnSegmentedBad.text = rightText
            }
        }
    }
}
