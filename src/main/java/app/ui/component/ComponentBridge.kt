/*
 * Declares what a component can ask of its host: running and dispatching actions, finding and
 * registering components, reading and writing variables, setting properties, navigating, and
 * reaching print layouts, the loading state, the root view, layout refresh and the host activity.
 */
package app.ui.component

import android.view.View
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoPrintLayout
import androidx.appcompat.app.AppCompatActivity
import java.util.HashMap

interface ComponentBridge {
    fun runAction(action: PojoAction, value: Any?)
    fun getCurrentScreen():String
    fun addComponent(component: BaseComponent, addFrom: String)
    fun putValue(key: String, value: Any?, persist: Boolean)
    fun findComponent(name: String): BaseComponent?
    fun getChildren(): List<BaseComponent>
    fun getScreenName(): String
    fun setProperty(propertyName: String, newValue: String)
    fun getVariable(key: String): Any?
    fun navigate(name: String)
    fun getPrintLayout(position: Int): PojoPrintLayout?
    fun isLoading(): Boolean
    fun dispatchAction(action: PojoAction, value: Any?)
    fun getRootView():View?
    fun refreshLayout()
    fun executeAction(call : HashMap<String, Any>, ac: PojoAction)
    fun getHostActivity(): AppCompatActivity

}
