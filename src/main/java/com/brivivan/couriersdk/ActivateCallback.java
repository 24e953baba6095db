/*
 * Receives the outcome of Activation.activate through exactly one method.
 */
package com.brivivan.couriersdk;

public interface ActivateCallback {

    void onSuccess();
    void onError(ActivateError error);

}
