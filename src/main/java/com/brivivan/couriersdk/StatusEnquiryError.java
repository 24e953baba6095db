/*
 * Failure kinds passed to StatusEnquiryCallback.onError by Payment.statusEnquiry's guards and
 * response handling.
 */
package com.brivivan.couriersdk;

public enum StatusEnquiryError {
    SDK_NOT_ACTIVATED,
    INVALID_SESSION,
    MISSING_PARAMETERS,
    NETWORK_ERROR
}
