/*
 * Operations a task form presenter calls on its interactor: loading, submitting and attaching
 * itself.
 */
package app.createtask.model

import app.taskform.presenter.TaskFormPresenter
import org.json.JSONObject

interface TaskFormInteractorContract {
    fun loadTaskForm(taskFlowId: String)
    fun submitTask(parameter: JSONObject)
    fun attachPresenter(presenter: TaskFormPresenter)
}
