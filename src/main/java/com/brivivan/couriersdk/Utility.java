package com.brivivan.couriersdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import e.b.k.c;

import java.util.concurrent.TimeUnit;

import k.b0;
import k.c0;
import k.f_2;
import k.p;
import k.x;
import k.z;

import org.json.JSONObject;

public class Utility {
    private Activity activity;
    private String baseUrl;

    private p dispatcher;

    private c alertDialog;
    private ProgressDialog progressDialog;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("native-lib");
    }

    public native String nGetAppId();
    public native String nGetSdkToken();

    public Utility(Activity activity) {
        this.activity = activity;

        baseUrl = "https://payment.provider.example/api";

        dispatcher = new p();
        dispatcher.j(124);
        dispatcher.k(24);
    }

    public boolean checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public boolean stringIsEmpty(String param)
    {
        return param == null || param.isEmpty();
    }

    public void httpGet(String path, f_2 httpCall) {
        b0.a_2 requestBuilder = new b0.a_2();
        requestBuilder.n(baseUrl + path);
        requestBuilder.a("Authorization", nGetSdkToken());

        b0 request = requestBuilder.b();

        z.b builder = new z.b();
        builder.g(10L, TimeUnit.SECONDS);
        builder.q(10L, TimeUnit.SECONDS);
        builder.n(10L, TimeUnit.SECONDS);
        builder.h(dispatcher);
        builder.o(false);

        z simpleOkHttpClient = builder.d();
        simpleOkHttpClient.a(request).u(httpCall);
    }

    public void httpPost(String path, JSONObject postData, f_2 httpCall) {
        String path1 = "application/json; charset=utf-8";
        x mediaType = x.d(path1);
        String content = postData.toString();
        c0 REQUEST_BODY = c0.d(mediaType, content);

        b0.a_2 requestBuilder = new b0.a_2();
        requestBuilder.n(baseUrl + path);
        requestBuilder.a("Authorization", nGetSdkToken());

        requestBuilder.k(REQUEST_BODY);

        b0 request = requestBuilder.b();

        z.b builder = new z.b();
        builder.g(182L, TimeUnit.SECONDS);
        builder.q(182L, TimeUnit.SECONDS);
        builder.n(182L, TimeUnit.SECONDS);
        builder.h(dispatcher);
        builder.o(false);

        z simpleOkHttpClient = builder.d();
        simpleOkHttpClient.a(request).u(httpCall);
    }

    public void httpDelete(String path, JSONObject postData, f_2 httpCall) {
        String path1 = "application/json; charset=utf-8";
        x mediaType = x.d(path1);
        String content = postData.toString();
        c0 REQUEST_BODY = c0.d(mediaType, content);

        b0.a_2 requestBuilder = new b0.a_2();
        requestBuilder.n(baseUrl + path);
        requestBuilder.a("Authorization", nGetSdkToken());

        requestBuilder.d(REQUEST_BODY);

        b0 request = requestBuilder.b();

        z.b builder = new z.b();
        builder.g(182L, TimeUnit.SECONDS);
        builder.q(182L, TimeUnit.SECONDS);
        builder.n(182L, TimeUnit.SECONDS);
        builder.h(dispatcher);
        builder.o(false);

        z simpleOkHttpClient = builder.d();
        simpleOkHttpClient.a(request).u(httpCall);
    }

    public void loadingStart(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public void loadingStop() {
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
                c.a_2 builder = new c.a_2(activity);
                builder.q(title);
                builder.i(message);
                builder.d(true);
                builder.k("OK", null);
                alertDialog = builder.a();
                alertDialog.setOnShowListener(listener);
                alertDialog.show();
            }
        });
    }

}
