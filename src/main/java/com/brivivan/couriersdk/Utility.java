/*
 * Support code shared by Payment and PaymentPageActivity: a connectivity test, a null-or-empty
 * string test, asynchronous OkHttp GET, POST and DELETE calls, and progress and alert dialogs tied
 * to one Activity. The app id and SDK token come from native methods in a library loaded when the
 * class initialises. Every request goes to host + "/api" + path with the token as its
 * Authorization header. All requests from one instance share a single Dispatcher, so its
 * concurrency limits apply across calls.
 */
package com.brivivan.couriersdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Utility {
    private Activity activity;
    /**
     * Fixed at construction from Payment.host, so changing host afterwards does not affect an
     * existing instance.
     */
    private String baseUrl;

    private Dispatcher dispatcher;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    static {
        // The C++ runtime is loaded first because native-lib is loaded right after it and may
        // depend on it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("native-lib");
    }

    public native String nGetAppId();
    /**
     * The token is sent as the Authorization header and also forms part of the payment page URL.
     */
    public native String nGetSdkToken();

    public Utility(Activity activity) {
        this.activity = activity;

        baseUrl = Payment.host + "/api";

        dispatcher = new Dispatcher();
        // Caps requests from this instance at 124 in flight in total and 24 per host; any further
        // requests wait in the dispatcher's queue.
        dispatcher.setMaxRequests(124);
        dispatcher.setMaxRequestsPerHost(24);
    }

    public boolean checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network that is both available and connected; with no
        // active network it returns false.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public boolean stringIsEmpty(String param)
    {
        // Whitespace-only text such as " " counts as non-empty.
        return param == null || param.isEmpty();
    }

    public void httpGet(String path, Callback httpCall) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseUrl + path);
        requestBuilder.addHeader("Authorization", nGetSdkToken());

        Request request = requestBuilder.build();

        // A fresh client is built for each call, but the shared dispatcher keeps the limits common
        // to all of them.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.dispatcher(dispatcher);
        // A failed connection is not retried, and the error goes straight to the callback's
        // onFailure.
        builder.retryOnConnectionFailure(false);

        OkHttpClient simpleOkHttpClient = builder.build();
        // Returns at once; OkHttp later calls onResponse or onFailure on a background thread.
        simpleOkHttpClient.newCall(request).enqueue(httpCall);
    }

    /**
     * Same request shape as httpGet, but with a JSON body and 182 s timeouts instead of 10 s.
     */
    public void httpPost(String path, JSONObject postData, Callback httpCall) {
        String path1 = "application/json; charset=utf-8";
        MediaType mediaType = MediaType.parse(path1);
        String content = postData.toString();
        RequestBody REQUEST_BODY = RequestBody.create(mediaType, content);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseUrl + path);
        requestBuilder.addHeader("Authorization", nGetSdkToken());

        requestBuilder.post(REQUEST_BODY);

        Request request = requestBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(182L, TimeUnit.SECONDS);
        builder.writeTimeout(182L, TimeUnit.SECONDS);
        builder.readTimeout(182L, TimeUnit.SECONDS);
        builder.dispatcher(dispatcher);
        builder.retryOnConnectionFailure(false);

        OkHttpClient simpleOkHttpClient = builder.build();
        simpleOkHttpClient.newCall(request).enqueue(httpCall);
    }

    /**
     * Sends a DELETE that carries a JSON body, with the same timeouts as httpPost.
     */
    public void httpDelete(String path, JSONObject postData, Callback httpCall) {
        String path1 = "application/json; charset=utf-8";
        MediaType mediaType = MediaType.parse(path1);
        String content = postData.toString();
        RequestBody REQUEST_BODY = RequestBody.create(mediaType, content);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseUrl + path);
        requestBuilder.addHeader("Authorization", nGetSdkToken());

        requestBuilder.delete(REQUEST_BODY);

        Request request = requestBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(182L, TimeUnit.SECONDS);
        builder.writeTimeout(182L, TimeUnit.SECONDS);
        builder.readTimeout(182L, TimeUnit.SECONDS);
        builder.dispatcher(dispatcher);
        builder.retryOnConnectionFailure(false);

        OkHttpClient simpleOkHttpClient = builder.build();
        simpleOkHttpClient.newCall(request).enqueue(httpCall);
    }

    /**
     * Does nothing while a dialog is showing, so the first caller's title and message stay in
     * place until loadingStop runs.
     */
    public void loadingStart(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public void loadingStop() {
        // Setting the field back to null lets the next loadingStart create a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void alertShow(final String title, final String message, final DialogInterface.OnShowListener listener) {
        // runOnUiThread for Async Http Call request from non-UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(true);
                // A null click listener means OK simply dismisses the dialog.
                builder.setNeutralButton("OK", null);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(listener);
                alertDialog.show();
            }
        });
    }

}
