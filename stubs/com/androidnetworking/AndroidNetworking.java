// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no
// served registry has. Only the two calls the app makes at start: initialize keeps the
// OkHttpClient that the library's requests would go through, and enableLogging has that client
// log each request and its response code.
package com.androidnetworking;

import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class AndroidNetworking {
    private static Context context;
    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    public static void initialize(Context ctx, OkHttpClient okHttpClient) {
        context = ctx.getApplicationContext();
        client = okHttpClient;
    }

    public static void enableLogging() {
        OkHttpClient base = client != null ? client : new OkHttpClient();
        client = base.newBuilder().addInterceptor(chain -> {
            Log.d("AndroidNetworking", chain.request().method() + " " + chain.request().url());
            Response response = chain.proceed(chain.request());
            Log.d("AndroidNetworking", response.code() + " " + chain.request().url());
            return response;
        }).build();
    }
}
