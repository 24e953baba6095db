/*
 * Payment outcome listener; Payment.bridgePaymentResult picks the method to run from the result's
 * statusCode.
 */
package com.brivivan.couriersdk;

import org.json.JSONException;
import org.json.JSONObject;

public interface PaymentCallback {

    void onSuccess(JSONObject result) throws JSONException;
    void onFailed(JSONObject result) throws JSONException;
    void onError(PaymentError error);

}
