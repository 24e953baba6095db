/*
 * Shows the provider's payment page in a WebView and returns the page's result to the caller.
 * onCreate reads the ID and amount that Payment put in the Intent and builds the page URL from the
 * SDK token, an origin code, the ID and the amount. The Activity registers itself as the page's
 * "android" JavaScript object, so the page can hand back a result string through dataFromPP, which
 * becomes the "result" extra read by Payment.bridgePaymentResult, or simply close itself. The
 * WebViewClient shows a progress dialog while pages load, limits navigation to the provider's
 * scheme and host, and records load failures in isLoadedFailed, which decides what the back button
 * does.
 */
package com.brivivan.couriersdk;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.paket.mile.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PaymentPageActivity extends AppCompatActivity {

    private WebView ppWebView;

    private String ppUrl;
    private String transactionID;
    private String paymentAmount;

    private WebSettings webSettings;
    private Utility sdkUtility;

    /**
     * When true, Back closes the Activity; when false, Back is passed to the page's script.
     */
    private boolean isLoadedFailed;

    private String getOrigin() {
        String appId = sdkUtility.nGetAppId();
        // Checks run in order and the first match wins; indexOf > 0 means a match at position 0
        // does not count, so such an id falls through to the next check and possibly "UKN".
        if(appId.indexOf("paket") > 0) return "PID";
        if(appId.indexOf("fareye") > 0) return "FRE";
        if(appId.indexOf("brivivan") > 0) return "ECD";
        return "UKN";
    }

    private void initWebView() {
        ppWebView = findViewById(R.id.webview);
        // For example host + "/l/<token>/PID/TX1234/1235", in the path order ID then amount.
        ppUrl = Payment.host + "/l/" + sdkUtility.nGetSdkToken() + "/" + getOrigin() + "/" + transactionID + "/" + paymentAmount;

        ppWebView.loadUrl(ppUrl);
        // Exposes dataFromPP and finishPaymentPage to the page's JavaScript as
        // android.dataFromPP(...) and android.finishPaymentPage().
        ppWebView.addJavascriptInterface(this,  "android");
    }

    private void initWebViewClient() {
        ppWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                sdkUtility.loadingStop();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                sdkUtility.loadingStart("Payment Page", "Loading.");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error, including one for a sub-resource, marks the page as failed.
                isLoadedFailed = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                new StringBuilder().append("onReceivedError error ").append(error.toString());
                isLoadedFailed = true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError (WebView view, WebResourceRequest req, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, req, errorResponse);

                new StringBuilder().append("onReceivedHttpError getReasonPhrase ").append(errorResponse.getReasonPhrase());
                new StringBuilder().append("onReceivedHttpError getStatusCode ").append(errorResponse.getStatusCode());

                // A 417 response clears the flag, even after an earlier error, so Back keeps going
                // to the page script.
                if (417==errorResponse.getStatusCode()) {
                    isLoadedFailed = false;
                } else {
                    isLoadedFailed = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                Uri allowed = Uri.parse(Payment.host);
                return !(allowed.getScheme().equals(target.getScheme()) && allowed.getHost().equals(target.getHost()));
            }
        });
    }

    private void initWebSettings() {
        webSettings = ppWebView.getSettings();
        // Both JavaScript and DOM storage are needed by the page, since it calls back through the
        // "android" interface and dataFromPP.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setSupportZoom(false);              // fixed webview layout (no zoom in and out)
        webSettings.setDisplayZoomControls(false);      // fixed webview layout (hide zoom in and out button)

        webSettings.setAllowFileAccess(false);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
    }

    /**
     * Hands the result back under the "result" key that Payment.bridgePaymentResult reads.
     */
    private void exitActivity(String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_page);
        isLoadedFailed = false;

        // The key names match those Payment.launchPaymentPage puts in the Intent; an absent key
        // yields "".
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            transactionID = bundle.getString("transactionID", "");
            paymentAmount = bundle.getString("paymentAmount", "");
        }

        // Must exist before initWebView, which needs the SDK token and app id to build the URL.
        sdkUtility = new Utility(this);

        initWebView();
        initWebSettings();
        initWebViewClient();

    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog still showing so it does not outlive the Activity's
        // window.
        sdkUtility.loadingStop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(isLoadedFailed) {
            super.onBackPressed();
        } else {
            ppWebView.loadUrl("javascript:onHardwareBackButtonClicked()");
        }
    }

    /**
     * The page calls this with its JSON result string, which ends the Activity with RESULT_OK.
     */
    @JavascriptInterface
    public void dataFromPP(String result) {
        exitActivity(result);
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED with null data,
     * and bridgePaymentResult ignores it.
     */
    @JavascriptInterface
    public void finishPaymentPage() {
        finish();
    }
}
