/*
 * Starts hosted payments and checks transaction status for the calling Activity. launchPaymentPage
 * runs the same guard chain as statusEnquiry (activation, then empty input, then connectivity),
 * normalises the ID and amount, and opens PaymentPageActivity for a result. bridgePaymentResult
 * then turns the returned Intent's JSON into a PaymentCallback call. statusEnquiry instead sends
 * an asynchronous GET through Utility and maps the HTTP status onto a StatusEnquiryCallback. The
 * two flows share only the activation and utility objects, but bridgePaymentResult depends on
 * launchPaymentPage having stored the callback first.
 */
package com.brivivan.couriersdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

    /** The payment provider; a run or test points it at this machine with -Dcouriersdk.host=http://127.0.0.1:PORT */
    public static String host = System.getProperty("couriersdk.host", "https://payment.provider.example");

    public Activity activity;
    public Activation activation;
    public Utility utility;

    /**
     * Whichever callback the most recent launchPaymentPage stored here is the one
     * bridgePaymentResult reports to.
     */
    private PaymentCallback paymentCallback;
    /**
     * Only the guard failures go through this field; the HTTP outcome goes to the callback
     * captured by the anonymous Callback, so a later enquiry cannot redirect an earlier response.
     */
    private StatusEnquiryCallback statusEnquiryCallback;

    public Payment(Activity activity) {
        this.activity = activity;
        activation = new Activation(activity);
        utility = new Utility(activity);
    }

    /**
     * Reads the "result" extra that PaymentPageActivity.exitActivity sets; a null Intent, as sent
     * when the page closes without a result, produces no callback at all.
     */
    public void bridgePaymentResult(Intent data){
        if(data != null) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");

            try {
                JSONObject resultJson = new JSONObject(result);
                switch (resultJson.getString("statusCode")) {
                    // 200 and 202 both count as success, the five listed 4xx codes as a declined
                    // payment, 403 as an expired session, and 0 or any other code as a network
                    // error.
                    case "200":
                        paymentCallback.onSuccess(resultJson);
                        break;
                    case "202":
                        paymentCallback.onSuccess(resultJson);
                        break;
                    case "400":
                    case "401":
                    case "408":
                    case "410":
                    case "417":
                        paymentCallback.onFailed(resultJson);
                        break;
                    case "0":
                        paymentCallback.onError(PaymentError.NETWORK_ERROR);
                        break;
                    case "403":
                        paymentCallback.onError(PaymentError.INVALID_SESSION);
                        break;
                    default:
                        paymentCallback.onError(PaymentError.NETWORK_ERROR);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                paymentCallback.onError(PaymentError.NETWORK_ERROR);
            }
        }
    }

    public void launchPaymentPage(String transactionID, String paymentAmount, PaymentCallback callback) {
        paymentCallback = callback;

        // The guards run in a fixed order, so when several conditions fail, only the first one is
        // reported.
        if(!activation.isActivated()) {
            paymentCallback.onError(PaymentError.SDK_NOT_ACTIVATED);
            return;
        }

        if(utility.stringIsEmpty(transactionID) || utility.stringIsEmpty(paymentAmount)) {
            paymentCallback.onError(PaymentError.MISSING_PARAMETERS);
            return;
        }

        if(!utility.checkInternetConnection()) {
            paymentCallback.onError(PaymentError.NETWORK_ERROR);
            return;
        }

        // Every run of non-alphanumeric characters is removed, e.g. "TX-12/34" becomes "TX1234".
        transactionID = transactionID.replaceAll("[^a-zA-Z0-9]+", "");

        // Rounds to a whole number with HALF_UP and no grouping, using the default locale's
        // digits: "1234.5" gives "1235" and "12.49" gives "12".
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(0); // no decimal point
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        // A non-numeric amount makes Double.valueOf throw NumberFormatException out of this
        // method, and no callback runs.
        paymentAmount = numberFormat.format(Double.valueOf(paymentAmount));

        Intent intent = new Intent(activity, PaymentPageActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("transactionID", transactionID);
        bundle.putString("paymentAmount", paymentAmount);
        intent.putExtras(bundle);
        // The caller's onActivityResult receives the outcome under request code 38.
        activity.startActivityForResult(intent, 38);
    }

    /**
     * Same guard chain as launchPaymentPage; after the guards pass, the result arrives
     * asynchronously.
     */
    public void statusEnquiry(final String _transactionID, final StatusEnquiryCallback callback) {
        statusEnquiryCallback = callback;

        if(!activation.isActivated()) {
            statusEnquiryCallback.onError(StatusEnquiryError.SDK_NOT_ACTIVATED);
            return;
        }

        if(utility.stringIsEmpty(_transactionID)) {
            statusEnquiryCallback.onError(StatusEnquiryError.MISSING_PARAMETERS);
            return;
        }

        if(!utility.checkInternetConnection()){
            statusEnquiryCallback.onError(StatusEnquiryError.NETWORK_ERROR);
            return;
        }

        // The cleaned ID goes into the URL, while the 404 reply below echoes the caller's raw
        // _transactionID.
        final String transactionID = _transactionID.replaceAll("[^a-zA-Z0-9]+", "");

        // With Utility's base URL this requests host + "/api/ecod/transactionStatus/TX1234" for
        // "TX-1234".
        String path = "/ecod/transactionStatus/".concat(transactionID);
        utility.httpGet(path, new Callback() {
            // OkHttp runs these methods on its own thread, not on the Activity's UI thread.
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(StatusEnquiryError.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                new StringBuilder().append("http request onResponse: ").append(response.code());
                switch (response.code()) {
                    case 200:
                        JSONObject returnResponse = null;
                        String tempString = response.body().string();

                        // An empty 200 body skips parsing, so onSuccess receives null.
                        if(tempString.length() > 0) {
                            try {
                                returnResponse = new JSONObject(tempString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(StatusEnquiryError.NETWORK_ERROR);
                                return;
                            }
                        }

                        callback.onSuccess(returnResponse);
                        break;
                    case 403:
                        callback.onError(StatusEnquiryError.INVALID_SESSION);
                        break;
                    case 404:
                        // An unknown transaction is reported through onSuccess as a synthesised
                        // JSON with statusCode 404, not as an error.
                        JSONObject notExist = new JSONObject();
                        try {
                            notExist.put("transactionID", _transactionID);
                            notExist.put("paymentTrackingID", "");
                            notExist.put("statusCode", 404);
                            notExist.put("message", "Transaction ID not exists in SamplePay payment network.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(notExist);
                        break;
                    default:
                        callback.onError(StatusEnquiryError.NETWORK_ERROR);
                        break;
                }
                // Releases the response's connection once the status has been handled.
                response.close();
            }
        });
    }

}
