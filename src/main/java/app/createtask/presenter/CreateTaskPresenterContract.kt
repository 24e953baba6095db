/*
 * Create-task presenter operations: the view starts loading and creation, and the model reports
 * flows back through onFlowsLoaded.
 */
package app.createtask.presenter

import android.content.Context
import app.paket.mile.pojo.PojoTaskFlow

interface CreateTaskPresenterContract {

    fun loadCreateTaskFlows(context: Context)
    fun onFlowsLoaded(listFlow : List<PojoTaskFlow>, isOnline : Boolean)
    fun createTask(context: Context, flowCreateTask: PojoTaskFlow)
    fun showError(message : String?)
    fun showLoading()
    fun hideLoading()
}
