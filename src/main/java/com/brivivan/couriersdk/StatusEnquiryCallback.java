/*
 * Takes a status enquiry's outcome: a JSON result or a StatusEnquiryError.
 */
package com.brivivan.couriersdk;

import org.json.JSONObject;

public interface StatusEnquiryCallback {

    void onSuccess(JSONObject result);
    void onError(StatusEnquiryError error);

}
