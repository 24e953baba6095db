/*
 * Two failure kinds for activation: absent input parameters or a network failure.
 */
package com.brivivan.couriersdk;

public enum ActivateError {
    MISSING_PARAMETERS,
    NETWORK_ERROR
}
