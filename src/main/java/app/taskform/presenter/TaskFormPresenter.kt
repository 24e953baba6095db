/*
 * Declares the operations a task-form presenter offers: progress and error display, filling the
 * form, submitting it, loading a task flow, and navigating to a task or the task list.
 */
package app.taskform.presenter

import android.content.Context
import app.paket.mile.pojo.PojoFormData

interface TaskFormPresenter {
    fun showError(message: String?)
    fun showLoading()
    fun openTask(taskId: String)
    fun openTaskList(context: Context)
    fun showFormData(formData: List<PojoFormData>)
    fun hasSingleTask(): Boolean
    fun dismissLoading(animated: Boolean = false)
    fun submitForm()
    fun loadTaskFlow(taskFlowId: String)
}
