/*
 * Posts a JSON body to the account password endpoint and relays the request's lifecycle to the
 * attached presenter. Start shows loading and finish hides it; errors show a message and either
 * matched success tag closes the screen.
 */
package app.task.create

import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.password.change.ChangePasswordContract
import app.paket.mile.pojo.PojoSuccessCreateTask
import app.paket.mile.pojo.PojoTaskFlowData
import org.json.JSONObject

class TaskCreateModel : TaskCreateContract, RequestCallback {

    /**
     * Must be set through attachView before any request callback arrives, or reading it throws.
     */
    lateinit var presenter: ChangePasswordContract

    override fun attachView(presenter: ChangePasswordContract) {
        this.presenter = presenter
    }

    override fun createTask(parameter: JSONObject) {
        // The request is tagged with PojoSuccessCreateTask's simple name, which onSuccess2 later
        // matches to close.
        ApiRequester.postToEndpoint(
            ApiEndpoints.instance.accountPasswordEndpoint(),
            parameter,
            PojoSuccessCreateTask::class.java.simpleName,
            this
        )
    }

    override fun onSuccess2(clazzSimpleName: String, response: String?) {
        if(clazzSimpleName == PojoTaskFlowData::class.java.simpleName){
            presenter.close()
        }else if(clazzSimpleName == PojoSuccessCreateTask::class.java.simpleName){
            presenter.close()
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
