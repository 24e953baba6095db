/*
 * Supplies task flows to a create-task presenter. It prefers flows already stored in the local
 * database and fetches from the server only when none are stored and creation is allowed. Fetched
 * flows are written back to the database, so later loads use the stored copy. Request start,
 * finish and error callbacks drive the presenter's loading and error display.
 */
package app.task.flow

import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.createtask.presenter.CreateTaskPresenterContract
import app.paket.mile.pojo.PojoTaskFlow
import app.paket.mile.pojo.PojoTaskFlowData
import app.paket.mile.tools.ControllerDb
import com.google.gson.Gson

class TaskFlowModel : TaskFlowContract, RequestCallback {

    lateinit var presenter: CreateTaskPresenterContract

    /**
     * True only when the organization's stored offline list names this flow and a form for its _id
     * is stored; for example, flow "A" on the list but with no stored form gives false.
     */
    override fun hasOfflineFlow(taskFlow: PojoTaskFlow): Boolean {
        var isOfflineFlow = false
        val offlineFlows = ControllerDb.readItemOrganization("list_flow_create_task_offline")

        if(offlineFlows != null && offlineFlows is ArrayList<*>) {
            // A cast failure leaves the result false.
            try {
                if ((offlineFlows as ArrayList<String>).contains(taskFlow.flow) && ControllerDb.containsFormInCreateTask(taskFlow._id)) {
                    isOfflineFlow = true
                }
            } catch (e: ClassCastException){
                // stored value is not a list of flow names
            }
        }
        return isOfflineFlow
    }

    override fun attachView(presenter: CreateTaskPresenterContract) {
        this.presenter = presenter
    }

    override fun loadFlows(allowToCreate: Boolean) {
        val readList = ControllerDb.readFlowsInCreateTask()
        // A non-empty stored list wins whatever allowToCreate is; an empty one with allowToCreate
        // false yields an empty list without any request.
        if(readList.isNotEmpty()){
            presenter.onFlowsLoaded(readList, allowToCreate)
        }else if(allowToCreate){
            val endpoint = ApiEndpoints.instance.taskTypeValue()
            val clazzSimpleName = PojoTaskFlowData::class.java.simpleName
            val queryParams = LinkedHashMap<String, String>()
            queryParams["is_allowed_to_create"] = "true"
            ApiRequester.getToEndpoint(
                endpoint,
                clazzSimpleName,
                queryParams,
                this
            )
        }else {
            presenter.onFlowsLoaded(kotlin.collections.ArrayList(), allowToCreate)
        }
    }

    override fun onSuccess2(clazzSimpleName: String, response: String?) {
        // A blank response or another tag leads to no onFlowsLoaded call.
        if(!response.isNullOrBlank() && clazzSimpleName == PojoTaskFlowData::class.java.simpleName){
            val parser = Gson()
            val pojo = parser.fromJson(response, PojoTaskFlowData::class.java)
            pojo.collection?.let {
                ControllerDb.writeFlowsInCreateTask(it)
            }
            // Reports allowToCreate as true, since only the allowToCreate branch sends this
            // request.
            presenter.onFlowsLoaded(pojo.collection ?: kotlin.collections.ArrayList(), true)
        }
    }

    override fun onError(message: String?, clazzSimpleName: String) {
        presenter.showError(message)
    }

    override fun onFinish() {
        presenter.hideLoading()
    }

    override fun onStart() {
        presenter.showLoading()
    }

}
