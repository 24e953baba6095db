/*
 * Handles the result of a courier SDK status enquiry for a payment action. SDK-not-activated and
 * invalid-session errors rerun the action, missing parameters and network errors show messages,
 * and other errors are ignored. A 200 or 202 statusCode stores the response and reports payment
 * success, while any other code starts payment.
 */
package app.paket.mile.activity

import app.paket.mile.R
import app.paket.mile.pojo.PojoAction
import com.brivivan.couriersdk.StatusEnquiryCallback
import com.brivivan.couriersdk.StatusEnquiryError
import org.json.JSONObject

class StatusEnquiryListener(private val activity: MainActivity, private val action: PojoAction,
                            private val params: HashMap<String, Any>): StatusEnquiryCallback {
    override fun onError(p0: StatusEnquiryError?) {

        when (p0){
            StatusEnquiryError.SDK_NOT_ACTIVATED ->
                activity.executeAction(params, action)
            StatusEnquiryError.INVALID_SESSION ->
                activity.executeAction(params, action)
            StatusEnquiryError.MISSING_PARAMETERS ->
                activity.showError(activity.getString(R.string.parameter_required_sdk_courier))
            StatusEnquiryError.NETWORK_ERROR ->
                activity.showError(activity.getString(R.string.offline_info))
            else -> {}
        }
    }

    override fun onSuccess(p0: JSONObject?) {
        p0?.let {
            // statusCode must be present and integral, otherwise get or toInt throws; a null
            // response does nothing.
            val status = it.get("statusCode").toString().toInt()
            if(status == 200){
                activity.storePaymentResult(it.toString())
                activity.onPaymentSuccess(action)
            } else if(status == 202){
                activity.storePaymentResult(it.toString())
                activity.onPaymentSuccess(action)
            } else {
                activity.launchPayment(params, action)
            }
        }
    }

}
