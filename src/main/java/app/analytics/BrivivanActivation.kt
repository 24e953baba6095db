/*
 * Activates the courier SDK with the API key from resources, or reports success to the callback
 * right away when the device is already activated.
 */
package app.analytics

import com.brivivan.couriersdk.ActivateCallback
import com.brivivan.couriersdk.Activation
import app.paket.mile.R
import androidx.appcompat.app.AppCompatActivity

object BrivivanActivation {
    fun activate(activity: AppCompatActivity, callback: ActivateCallback) {
        val activation = Activation(activity);
        if (activation.isActivated()) {
            callback.onSuccess();
        } else {
            activation.activate(activity.getString(R.string.brivivan_api_key), callback);
        }
    }
}
