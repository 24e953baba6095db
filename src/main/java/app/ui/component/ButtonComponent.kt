/*
 * Wraps a Button in a centered LinearLayout sized from the PojoComponent and returns that layout
 * as its view. During construction it binds the onClick actions to the button, but only when
 * AppTools.getSelectedTask yields a context for the task id stored under SHARED_SELECTED_TASK_ID.
 * Labels, value changes and getValue2 all go through the button text.
 */
package app.ui.component

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.paket.mile.pojo.PojoComponent
import app.style.styleButton
import app.style.styleLinearLayout
import app.sync.AppTools
import app.sync.PrefsStore

class ButtonComponent(
    context: Context,
    pojoComponent: PojoComponent,
    parentBridge: ComponentBridge
) : BaseComponent(context,  parentBridge, pojoComponent) {

    private val layout: LinearLayout = LinearLayout(context)
    private val button: Button = Button(context)

    init {
        layout.styleLinearLayout(
            AppTools.parseLayoutSize(pojoComponent.width),
            AppTools.parseLayoutSize(pojoComponent.height),
            pojoComponent = pojoComponent, bridge = parentBridge
        )

        button.styleButton(
            text = pojoComponent.label,
            pojoComponent = pojoComponent, bridge = parentBridge
        )

        val actions = pojoComponent.onClick
        // The task id defaults to an empty string, and a null result leaves the button with no
        // click binding at all.
        val runActionContext: Map<String, Any>? = AppTools.getSelectedTask(
            PrefsStore.getString2("SHARED_SELECTED_TASK_ID", "")
        )
        if (runActionContext != null) {
            runActions(button, actions, runActionContext)
        }

        layout.gravity = Gravity.CENTER

        // An empty textColor is skipped, since Color.parseColor throws on strings it cannot parse.
        if (pojoComponent.textColor.isNotEmpty()) {
            button.setTextColor(Color.parseColor(pojoComponent.textColor))
        }

        layout.addView(button)
    }

    override fun setLabel2(newLabel: String) {
        button.text = newLabel
    }
    override fun setTextColor2(textColor: String) {
        button.setTextColor(Color.parseColor(textColor))
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        button.text = newValue
    }

    /**
     * The super call creates and discards a plain View, and callers receive the layout rather than
     * the button.
     */
    override fun createView(): View {
        super.createView()
        return layout
    }

    override fun setEnabled(isEnable: Boolean) {
        button.isEnabled = isEnable
    }

    /**
     * Alpha is applied to the button only, and the wrapping layout keeps its own alpha.
     */
    override fun setViewAlpha(alpha: Float) {
        button.alpha = alpha
    }

    override fun getValue2(): String {
        return button.text.toString()
    }
}
