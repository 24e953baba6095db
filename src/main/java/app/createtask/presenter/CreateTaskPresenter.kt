/*
 * Connects CreateTaskFragment to a TaskFlowContract model. It asks the model for flows using the
 * current connectivity, then lists them, opens the only one, or shows a notice. Connectivity is
 * checked again before a flow's form opens. init binds the model back to this presenter so that it
 * can call onFlowsLoaded.
 */
package app.createtask.presenter

import android.content.Context
import app.paket.mile.R
import app.paket.mile.pojo.PojoTaskFlow
import app.sync.AppTools
import app.task.flow.TaskFlowContract
import app.createtask.view.CreateTaskFragment

class CreateTaskPresenter(
    val view: CreateTaskFragment,
    val model : TaskFlowContract
) : CreateTaskPresenterContract {

    init {
        model.attachView(this)
    }

    override fun showError(message : String?) {
        view.showToast(message)
    }

    override fun showLoading() {
        view.showProgress()
    }

    override fun hideLoading() {
        view.hideProgress()
    }

    override fun loadCreateTaskFlows(context: Context) {
        val isOnline = AppTools.isNetworkConnected(context)
        model.loadFlows(isOnline)
    }

    override fun onFlowsLoaded(listFlow: List<PojoTaskFlow>, isOnline: Boolean) {
        // Several flows are always listed. Offline, zero or one flow is listed with a notice.
        // Online, one flow opens at once, or is listed if the fragment has no context. Online with
        // none, only a message appears.
        if(listFlow.size> 1) view.addFlows(listFlow)
        else if(!isOnline) {
            view.addFlows(listFlow)
            view.showToast(view.getString(R.string.info_cannot_create_task_offline))
        } else if(listFlow.isNotEmpty()){
            // A single available flow opens its form directly
            view.context?.let { createTask(it, listFlow[0]) } ?: view.addFlows(listFlow)
        } else view.showToast(view.getString(R.string.info_no_available_create_task))

        hideLoading()
    }


    override fun createTask(context: Context, flowCreateTask: PojoTaskFlow) {
        val isOnline = AppTools.isNetworkConnected(context)
        val hasOffline = model.hasOfflineFlow(flowCreateTask)

        // Offline creation is allowed only when the model reports an offline copy of this flow.
        if(!isOnline && !hasOffline) {
            showError(view.getString(R.string.info_cannot_create_task_offline))
            return
        }

        view.openTaskForm(flowCreateTask)
    }

}
