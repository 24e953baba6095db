/*
 * Connects a wallet picker view to an activation model and passes the view in as the activity.
 * start must run before activate, so the model has a presenter for errors.
 */
package app.wallet.picker

import app.paket.mile.activity.brivivan.walletpicker.view.WalletPickerView
import app.wallet.activation.ActivationContract

class WalletPickerPresenter(val view: WalletPickerView, val model:ActivationContract) : WalletPickerContract {

    override fun showError(message: String) {
        view.showMessage(message)
    }

    override fun start() {
        model.attachView(this)
    }

    override fun activate() {
        model.activate(view)
    }


}
