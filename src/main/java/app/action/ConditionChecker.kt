/*
 * Declares how action lists and single conditions are evaluated. The check helper chains the two:
 * it tests the condition, then runs the matching callback list.
 */
package app.action

import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoCondition

interface ConditionChecker {
    fun evaluateActions(
        actions: Array<out PojoAction>?,
        dataMap: kotlin.collections.Map<String,Any?>?,
        actionTag: String
    ):Boolean

    /**
     * The default dataMap is a fresh empty map created for each call.
     */
    fun isConditionPass(condition: PojoCondition, dataMap: kotlin.collections.MutableMap<String, Any?> = mutableMapOf()): Boolean

    companion object {
        /** Runs the condition's callBack when it passes, else its elseCallBack, and returns the result. */
        fun check(handler: ConditionChecker, condition: PojoCondition): Boolean = handler.isConditionPass(condition).also {
            // The actions run with a null dataMap and the tag "start condition". Their boolean
            // result is discarded, so check returns only the condition's outcome.
            handler.evaluateActions(if (it) condition.callBack else condition.elseCallBack, null, "start condition")
        }
    }
}
