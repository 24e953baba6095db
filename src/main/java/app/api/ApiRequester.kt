/*
 * Gives the rest of the app one HTTP path. Each public method is a thin wrapper that sets the
 * method, API version, tag and any headers, query or JSON body, then calls send. send builds an
 * OkHttp request, adds the stored login token and enqueues it on a shared client. It posts every
 * callback through one main-looper handler, so the callback order holds even though OkHttp answers
 * on its own threads.
 */
package app.api

import app.sync.PrefsStore
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Every backend call goes through here. A relative path resolves to baseUrl + "<version>/" + path;
 * an absolute URL is used as is. Callbacks run on the main thread: onStart, then onSuccess2 for a
 * 2xx answer or onError with the server's "message" (404 without one gives "Data not found"), then
 * onFinish.
 */
object ApiRequester {
    const val DEFAULT_VERSION = "v1"

    /** The backend host; a run or test points it at this machine with -Dapp.api.baseUrl=http://127.0.0.1:PORT/ */
    var baseUrl: String = System.getProperty("app.api.baseUrl") ?: "https://api.delivery.example/"

    private val client = OkHttpClient()
    /**
     * Created on the first send. Posting everything in order through this one handler is what
     * keeps onStart ahead of the result and of onFinish.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun getFromEndpoint(url: String, tag: String, params: Map<String, Any>? = null, callback: RequestCallback) =
        send("GET", url, DEFAULT_VERSION, tag, callback, query = params)

    fun getRequest(url: String, tag: String, params: Map<String, Any>?, callback: RequestCallback) =
        getFromEndpoint(url, tag, params, callback)

    fun executeGet(url: String, tag: String, callback: RequestCallback) = getFromEndpoint(url, tag, null, callback)

    fun getToEndpoint(endpoint: String, tag: String, query: Map<String, String>, callback: RequestCallback) =
        getFromEndpoint(endpoint, tag, query, callback)

    fun getWithListener(url: String, tag: String, requestHttpListener: RequestCallback, version: String = DEFAULT_VERSION) =
        send("GET", url, version, tag, requestHttpListener)

    fun getWithToken(url: String, headers: Map<String, String>, id: String, callback: RequestCallback) =
        send("GET", url, DEFAULT_VERSION, id, callback, headers = headers)

    fun getWithApiKey(url: String, headers: Map<String, String>, tag: String, params: Map<String, Any>, callback: RequestCallback) =
        send("GET", url, DEFAULT_VERSION, tag, callback, query = params, headers = headers)

    fun postToEndpoint(url: String, body: JSONObject, tag: String, callback: RequestCallback, version: String = DEFAULT_VERSION) =
        send("POST", url, version, tag, callback, body)

    fun executePost(url: String, body: JSONObject, tag: String, callback: RequestCallback) = postToEndpoint(url, body, tag, callback)

    fun sendPost(url: String, body: JSONObject, tag: String, callback: RequestCallback) = postToEndpoint(url, body, tag, callback)

    fun postWithData(url: String, body: JSONObject, tag: String, callback: RequestCallback) = postToEndpoint(url, body, tag, callback)

    fun postWithData(url: String, headers: Map<String, String>, body: Map<*, *>, id: String, callback: RequestCallback) =
        send("POST", url, DEFAULT_VERSION, id, callback, JSONObject(body), headers)

    /** [body] is the map [json] was built from; the JSON is what is sent. */
    fun postRaw(url: String, headers: Map<String, String>, json: JSONObject, body: Map<String, Any>, callback: RequestCallback) =
        send("POST", url, DEFAULT_VERSION, "postRaw", callback, json, headers)

    fun putToEndpoint(url: String, body: JSONObject, tag: String, callback: RequestCallback) =
        send("PUT", url, DEFAULT_VERSION, tag, callback, body)

    fun putRaw(url: String, headers: Map<String, String>, json: JSONObject, body: Map<String, Any>, callback: RequestCallback) =
        send("PUT", url, DEFAULT_VERSION, "putRaw", callback, json, headers)

    fun sendPatch(url: String, body: JSONObject, tag: String, callback: RequestCallback) =
        send("PATCH", url, DEFAULT_VERSION, tag, callback, body)

    fun deleteToEndpoint(url: String, body: JSONObject, tag: String, callback: RequestCallback) =
        send("DELETE", url, DEFAULT_VERSION, tag, callback, body)

    /** Driving route through the points in order, answered in OSRM shape (routes[0].legs[].steps[]). */
    fun requestRoute(locations: List<LatLng>, tag: String, callback: RequestCallback) {
        // OSRM wants longitude first: points at (lat -6.2, lon 106.8) and (lat -6.3, lon 106.9)
        // give "106.8,-6.2;106.9,-6.3".
        val points = locations.joinToString(";") { "${it.longitude},${it.latitude}" }
        // The URL is already absolute, built from baseUrl, so resolve leaves it as is and the
        // version argument has no effect here.
        send("GET", "${baseUrl}route/v1/driving/$points?steps=true", DEFAULT_VERSION, tag, callback)
    }

    private fun resolve(url: String, version: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else "$baseUrl$version/$url"

    /** The login token as LoginModel stores it. */
    private fun token(): String = PrefsStore.getString2("SHARED_TOKEN_LOGIN", "")

    private fun send(
        method: String,
        url: String,
        version: String,
        tag: String,
        callback: RequestCallback,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        query: Map<String, Any>? = null,
    ) {
        // Posted before anything else, so even a request that fails to build reports onStart
        // first.
        mainHandler.post { callback.onStart() }
        val request = try {
            // toHttpUrl throws on a malformed URL, and the catch below turns that into onError.
            val httpUrl = resolve(url, version).toHttpUrl().newBuilder()
            // Values go through toString and are appended to any query the URL already has; for
            // example, mapOf("page" to 2) adds page=2.
            query?.forEach { (key, value) -> httpUrl.addQueryParameter(key, value.toString()) }
            val builder = Request.Builder().url(httpUrl.build())
                .method(method, body?.toString()?.toRequestBody(jsonType))
            // The token is read on each call, so a new login or a cleared session counts from the
            // next request. An empty token sends no Authorization header.
            val token = token()
            if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
            // These are applied after the token, and header replaces earlier values of the same
            // name, so a caller's own Authorization wins.
            headers.forEach { (key, value) -> builder.header(key, value) }
            builder.build()
        } catch (e: Exception) {
            // No network call is made, but the error still goes through finish so that onFinish
            // runs.
            finish(callback) { callback.onError(e.message ?: e.toString(), tag) }
            return
        }
        // enqueue returns at once and the answer arrives on an OkHttp thread, which is why each
        // result goes through finish.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finish(callback) { callback.onError(e.message ?: e.toString(), tag) }
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // use closes the response after its body is read once; the status code was taken
                // before this.
                val text = response.use { it.body?.string() }
                if (code in 200..299) {
                    finish(callback) { callback.onSuccess2(tag, text) }
                } else {
                    // The message is chosen in this order: a non-empty JSON "message", then "Data
                    // not found" for 404, then the raw text unless it is blank. A 500 with an
                    // empty body gives null.
                    val message = errorMessage(text) ?: (if (code == 404) "Data not found" else text?.takeIf { it.isNotBlank() })
                    finish(callback) { callback.onError(message, tag) }
                }
            }
        })
    }

    private fun errorMessage(text: String?): String? = try {
        // Null, empty or non-JSON text makes JSONObject throw and gives null. A JSON object
        // without a message also gives null.
        JSONObject(text ?: "").optString("message").takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    private fun finish(callback: RequestCallback, result: () -> Unit) {
        // The finally runs onFinish even when the callback's result code throws.
        mainHandler.post {
            try {
                result()
            } finally {
                callback.onFinish()
            }
        }
    }
}
