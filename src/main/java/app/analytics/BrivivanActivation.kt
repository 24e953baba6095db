package app.analytics

import com.brivivan.couriersdk.ActivateCallback
import com.brivivan.couriersdk.Activation
import app.paket.mile.R
import e.b.k.d_2

object BrivivanActivation {
    fun activate(activity: d_2, callback: ActivateCallback) {
        val activation = Activation(activity);
        // Already activated devices skip activation and report success immediately.
        if (activation.isActivated()) {
            callback.onSuccess();
        } else {
            activation.activate(activity.getString(R.string.brivivan_api_key), callback);
        }
    }
}
