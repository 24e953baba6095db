/*
 * Sends the API key to the "/ecod/activation" endpoint and, on HTTP 200, stores an activated flag.
 * Local checks run first, in order: non-empty key, Utility creation, internet connection, JSON
 * body. A failure at any of these reports an error and sends nothing. The server reply comes back
 * asynchronously through an OkHttp Callback, so activate returns before the outcome is known.
 */
package com.brivivan.couriersdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activates the SDK on this device with the merchant's API key. The activated state is kept in
 * the SDK's own preferences, so Payment checks it before every call.
 */
public class Activation {

    /**
     * Name of the private preferences file; KEY_ACTIVATED is its only entry.
     */
    private static final String PREFERENCES = "couriersdk";
    private static final String KEY_ACTIVATED = "activated";

    private Activity activity;
    private SharedPreferences preferences;

    public Activation(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isActivated() {
        // Reads false until an activate call has received a 200 reply on this device.
        return preferences.getBoolean(KEY_ACTIVATED, false);
    }

    public void activate(String apiKey, final ActivateCallback callback) {
        // A null or empty key fails at once with MISSING_PARAMETERS and makes no request.
        if(apiKey == null || apiKey.isEmpty()) {
            callback.onError(ActivateError.MISSING_PARAMETERS);
            return;
        }

        Utility utility;
        try {
            utility = new Utility(activity);
        } catch (LinkageError e) {
            // the SDK's native library did not load, so the provider cannot be reached
            callback.onError(ActivateError.NETWORK_ERROR);
            return;
        }

        // A missing connection is reported as NETWORK_ERROR before any request is attempted.
        if(!utility.checkInternetConnection()) {
            callback.onError(ActivateError.NETWORK_ERROR);
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("apiKey", apiKey);
        } catch (JSONException e) {
            // Turns a failure to build the body into MISSING_PARAMETERS.
            callback.onError(ActivateError.MISSING_PARAMETERS);
            return;
        }

        utility.httpPost("/ecod/activation", postData, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as a timeout or no route land here.
                callback.onError(ActivateError.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only exactly 200 counts as success; 201, 204 or any error status reports
                // NETWORK_ERROR.
                if (response.code() == 200) {
                    // apply updates the in-memory preferences immediately, so isActivated returns
                    // true as soon as onSuccess runs, even before the disk write ends.
                    preferences.edit().putBoolean(KEY_ACTIVATED, true).apply();
                    callback.onSuccess();
                } else {
                    callback.onError(ActivateError.NETWORK_ERROR);
                }
            }
        });
    }

}
