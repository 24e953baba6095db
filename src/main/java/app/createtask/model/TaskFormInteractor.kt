/*
 * Loads the input fields of a task flow's form and submits new tasks, sending every result to a
 * TaskFormPresenter. Stored fields read through ControllerDb are used first, and only when they
 * are missing or empty is the flow requested from the API. Each request passes this object as its
 * callback, tagged with a class simple name that onSuccess2 switches on to choose how the response
 * is parsed and what follows. attachPresenter must run before any load or submit, because the
 * callbacks read the presenter field.
 */
package app.createtask.model

import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.paket.mile.pojo.PojoSuccessCreateTask
import app.paket.mile.pojo.PojoTaskData
import app.paket.mile.pojo.PojoTaskFlowData
import app.paket.mile.pojo.PojoTaskFormData
import app.paket.mile.tools.ControllerDb
import app.taskform.presenter.TaskFormPresenter
import com.google.gson.Gson
import org.json.JSONObject

class TaskFormInteractor : TaskFormInteractorContract, RequestCallback {

    /**
     * Reading this lateinit field before attachPresenter throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter : TaskFormPresenter

    override fun loadTaskForm(taskFlowId: String) {
        // Use the stored form when it has fields, otherwise fetch it
        val formDataList = ControllerDb.readFormInCreateTask(taskFlowId)?.form_data
        when{
            !formDataList.isNullOrEmpty() -> {
                presenter.showFormData(formDataList)
            }else ->{
                fetchTaskFlowData(taskFlowId)
            }
        }
    }

    fun fetchTaskFlowData(taskFlowId: String) {
        // Builds the flow URL from the task type key, a slash and the flow id; the
        // PojoTaskFlowData tag sends the response to the first branch of onSuccess2.
        val urlIn = ApiEndpoints.taskTypeKey()+"/"+taskFlowId
        ApiRequester.executeGet(urlIn, PojoTaskFlowData::class.java.simpleName, callback = this)
    }

    override fun submitTask(parameter: JSONObject) {
        val url = ApiRequester.baseUrl + "v2/" + ApiEndpoints.taskEndpoint()
        ApiRequester.executePost(url, parameter, PojoSuccessCreateTask::class.java.simpleName, this)
    }

    override fun attachPresenter(presenter: TaskFormPresenter){
        this.presenter = presenter
    }

    override fun onSuccess2(clazzSimpleName: String, response: String?) {
        val parser = Gson()
        when (clazzSimpleName) {
            PojoTaskFlowData::class.java.simpleName -> {
                // The body is parsed as PojoTaskFormData; a null response gives null data, which
                // lands in the error branch below.
                val data = parser.fromJson(response, PojoTaskFormData::class.java)
                // apply hands back the list itself; the collection is stored only when it has
                // fields, so the next loadTaskForm for this flow reads it locally instead of
                // fetching.
                val formDataList = data?.collection?.form_data.apply {
                    if (!this.isNullOrEmpty()) ControllerDb.writeFormInCreateTask(data?.collection !!)
                }
                when{
                    !formDataList.isNullOrEmpty() -> {
                        presenter.showFormData(formDataList)
                    }else ->{
                    onError("Failed to get task field data", PojoTaskFormData::class.java.simpleName)
                }
                }
            }
            // The created task is kept only as an untyped map: its property object is stored under
            // taskId, and then the presenter opens that task.
            PojoSuccessCreateTask::class.java.simpleName->{
                val map: HashMap<String, Any?> = parser.fromJson(
                    response, HashMap::class.java
                ) as HashMap<String, Any?>
                // Requires the response to hold a property object; without one, this cast throws.
                val property = map["property"] as MutableMap<String, Any?>
                ControllerDb.writeTaskToPapers(property, map["taskId"].toString())
                presenter.openTask(map["taskId"].toString())
            }
            PojoTaskData::class.java.simpleName->{
                val map: HashMap<String, Any?> = parser.fromJson(
                    response, HashMap::class.java
                ) as HashMap<String, Any?>
                // Here the whole response map is stored as the task's properties.
                ControllerDb.writeTaskToPapers(map.toMutableMap() as MutableMap<String, Any?>, map["taskId"].toString())
                presenter.openTask(map["taskId"].toString())
            }
        }
    }

    override fun onError(message: String?, clazzSimpleName: String) {
        // Only the message is passed on; the class tag is ignored.
        presenter.showError(message)
    }

    override fun onFinish() {
        presenter.dismissLoading()
    }

    override fun onStart() {
        presenter.showLoading()
    }
}
