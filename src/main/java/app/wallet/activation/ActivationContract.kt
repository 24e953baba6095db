/*
 * Declares wallet activation that reports failures to a picker presenter.
 */
package app.wallet.activation

import androidx.appcompat.app.AppCompatActivity
import app.wallet.picker.WalletPickerContract

interface ActivationContract {

    fun attachView(presenter: WalletPickerContract)

    fun activate(activity: AppCompatActivity)

}
