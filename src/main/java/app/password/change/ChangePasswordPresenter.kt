/*
 * Connects a change-password view to a model. It attaches itself to the model when built. It sends
 * the view's request JSON only after the input checks pass, and maps model callbacks onto the
 * view.
 */
package app.password.change

import app.paket.mile.R
import app.paket.mile.activity.changepassword.view.ChangePasswordView
import app.task.create.TaskCreateContract

class ChangePasswordPresenter(val view: ChangePasswordView, val model:TaskCreateContract) : ChangePasswordContract {

    init {
        model.attachView(this);
    }

    override fun showError(message: String?) {
        var msg: String? = message;
        // A null error falls back to the unknown_error text.
        if(message == null){
            msg = view.getString(R.string.unknown_error);
        }
        view.showMessage(msg!!);
    }

    override fun showLoading() {
        view.showProgress();
    }

    override fun hideLoading() {
        view.dismissProgress();
    }

    override fun submit() {
        if(view.validateInputs()){
            model.createTask(view.buildRequestJson());
        }
    }

    override fun close() {
        view.onSubmitSuccess();
    }
}
