/*
 * Looks up an action's target component once and, only when it is a list, scrolls it to the end on
 * resume and to the top on pause.
 */
package app.action

import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.ui.component.BaseComponent
import f.a.a.h.list.ListComponent

class ComponentHolder (val target: PojoAction, val actionHandler: ActionHandler) {
    val componentTo : String = target.componentTo
    /**
     * Null when unresolved, which turns both methods into no-ops.
     */
    val component: BaseComponent? = actionHandler.getDataStore().resolveComponentTo(componentTo)

    fun resume(){
        component?.let {
            if(it is ListComponent){
                it.scrollToEnd()
            }
        }
    }

    fun pause(){
        component?.let {
            if(it is ListComponent){
                it.scrollToTop()
            }
        }
    }

}
