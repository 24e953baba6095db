/*
 * Makes sure the courier SDK is activated for an activity, then starts a payment. An already
 * activated SDK goes straight to payment. A failed activation shows a fixed failure message
 * through the picker presenter.
 */
package app.wallet.activation

import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.R
import app.wallet.picker.WalletPickerContract
import com.brivivan.couriersdk.ActivateCallback
import com.brivivan.couriersdk.ActivateError
import com.brivivan.couriersdk.Activation
import com.brivivan.couriersdk.Payment

class ActivationPresenter : ActivationContract {

    /**
     * Read only on an activation error, so attachView must run before that callback fires.
     */
    lateinit var presenter: WalletPickerContract

    override fun attachView(presenter: WalletPickerContract) {
        this.presenter = presenter
    }

    override fun activate(activity: AppCompatActivity) {
        val activation = Activation(activity)
        if(!activation.isActivated){
            activation.activate(activity.getString(R.string.brivivan_api_key), object : ActivateCallback {
                override fun onError(activateError: ActivateError?) {
                    // The ActivateError detail is not shown, only the generic failure string.
                    presenter.showError(
                        activity.getString(R.string.brivivan_fail_activation)
                    )
                }

                override fun onSuccess() {
                    startPayment(activity)
                }
            })
        }else{
            startPayment(activity)
        }
    }

    private fun startPayment(activity: AppCompatActivity){
        Payment(activity)
    }

}
