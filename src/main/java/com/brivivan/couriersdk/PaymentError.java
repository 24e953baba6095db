/*
 * Failure kinds Payment passes to PaymentCallback.onError, from its guards or from the returned
 * result.
 */
package com.brivivan.couriersdk;

public enum PaymentError {
    SDK_NOT_ACTIVATED,
    INVALID_SESSION,
    NETWORK_ERROR,
    MISSING_PARAMETERS

}
