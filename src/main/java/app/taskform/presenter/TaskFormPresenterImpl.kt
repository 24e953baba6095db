/*
 * Connects a create-task form view to an interactor. Form submission and flow loading go to the
 * interactor, and its callbacks come back as view updates, progress changes or navigation. An
 * error always dismisses progress and shows a string resource when the message is null.
 */
package app.taskform.presenter

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import app.createtask.model.TaskFormInteractorContract
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.createtaskform.view.CreateTaskFormView
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.pojo.PojoFormData
import app.paket.mile.tools.ControllerDb

class TaskFormPresenterImpl(
    private val view: CreateTaskFormView,
    private val model: TaskFormInteractorContract
) : TaskFormPresenter {

    /**
     * The interactor receives this presenter before any other method can run.
     */
    init { model.attachPresenter(this) }

    override fun showError(message: String?) {
        dismissLoading(true)
        view.showMessage2(message ?: view.getString(app.paket.mile.R.string.unknown_error))
    }

    override fun showLoading() {
        view.showProgress()
    }

    override fun openTask(taskId: String) {
        view.returnTaskResult(taskId)
    }

    override fun openTaskList(context: Context) {
        val intent = Intent(context, TaskListActivity::class.java).apply {
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP drops activities
            // stacked above an existing task list.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }

    override fun showFormData(formData: List<PojoFormData>) {
        view.populateForm(formData)
    }

    override fun hasSingleTask(): Boolean = ControllerDb.readFlowsInCreateTask().size == 1

    override fun dismissLoading(animated: Boolean) {
        // Unanimated calls dismiss progress only once the form container holds a child view, so an
        // empty form keeps progress showing.
        if (animated || view.findViewById<LinearLayout>(ViewIds.formItemsContainer).childCount != 0) view.dismissProgress()
    }

    override fun submitForm() {
        if (view.isFormValid()) model.submitTask(view.buildRequestJson())
    }

    override fun loadTaskFlow(taskFlowId: String) {
        model.loadTaskForm(taskFlowId)
    }
}
