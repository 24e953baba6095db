/*
 * Shared base for components built from a PojoComponent. Subclasses supply the view and the state
 * accessors. The base forwards each value change to an optional listener and then runs the
 * component's onValueChange actions. Actions are either bound to a view's click listener or
 * evaluated at once through an ActionHandler built from the context and the bridge, which must be
 * non-null whenever there are actions to run.
 */
package app.ui.component

import android.content.Context
import android.view.View
import app.action.ConditionChecker
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools

/**
 * Base class for the UI components that are built from a [PojoComponent].
 */
abstract class BaseComponent(
    val context: Context,
    val bridge: ComponentBridge?,
    var pojoComponent: PojoComponent
) {

    /**
     * Read once at construction, so later reassigning pojoComponent does not change name.
     */
    val name = pojoComponent.name
    var valueListener: ValueChangeListener? = null

    /**
     * The listener is notified first, then the onValueChange actions run at once with no view and
     * no context; caller is not used here.
     */
    open fun onValueChange(newValue: String, caller: String) {
        valueListener?.onValueChanged(newValue)

        val actions = pojoComponent.onValueChange
        if (actions != null && actions.isNotEmpty()) {
            runActions(null, actions, null)
        }
    }

    /**
     * Behaves like onValueChange; caller and extra are not used in the base.
     */
    open fun onValueChangeExtra(newValue: String, caller: String, extra: String) {
        valueListener?.onValueChanged(newValue)

        val actions = pojoComponent.onValueChange
        if (actions != null && actions.isNotEmpty()) {
            runActions(null, actions, null)
        }
    }

    /**
     * The default returns a new blank View on each call, while the subclasses shown return their
     * stored view.
     */
    open fun createView(): View {
        return View(context)
    }

    abstract fun setEnabled(isEnable: Boolean)

    /**
     * Applies alpha to whatever createView returns, which in the subclasses shown is their stored
     * view.
     */
    open fun setViewAlpha(alpha: Float) {
        createView().alpha = alpha
    }

    open fun setVisibility2(visibility: String) {
        createView().visibility = AppTools.parseVisibility(visibility)
    }

    open fun setLabel2(newLabel: String) { }

    open fun setTextColor2(textColor: String) { }

    open fun getValue2(): Any? {
        return null
    }

    open fun getText2(): String {
        return ""
    }

    open fun reset() {}

    companion object {
        fun runClickActions(
            actions: List<PojoAction>,
            handler: ConditionChecker,
            context: Map<String, Any?>?,
            view: View
        ) {
            // An empty list does nothing, and a null context becomes an empty map.
            if (actions.isNotEmpty()) {
                handler.evaluateActions(
                    actions.toTypedArray(),
                    context ?: mapOf(),
                    "from onclick listener target"
                )
            }
        }
    }

    /**
     * Binds the actions to the view's clicks, or runs them right away when no view is given.
     */
    fun runActions(
        view: View?,
        actions: List<PojoAction>?,
        context: Map<String, Any?>?
    ) {
        // Null or empty actions leave a given view marked as not clickable.
        if (actions.isNullOrEmpty()) {
            view?.isClickable = false
            return
        }
        // The bridge is force-unwrapped and throws if null, but this is reached only when actions
        // exist.
        val handler: ConditionChecker = ActionHandler(this.context, bridge!!)
        if (view != null) {
            view.isClickable = true
            // Each click evaluates the same actions with the context captured when they were
            // bound.
            view.setOnClickListener { clickedView ->
                runClickActions(actions, handler, context, clickedView)
            }
        } else if (actions.isNotEmpty()) {
           handler.evaluateActions(
                actions.toTypedArray(),
                context ?: mapOf(),
                "from target handler pure"
            )
        }
    }
}
