/*
 * Runs the menu's network work and turns each request callback into a presenter call. The model is
 * the RequestCallback for every request it sends, so onSuccess2 and onError tell responses apart
 * by their id. The id "logout" marks the logout PUT, and any other id is the list row whose API
 * value was fetched. The presenter must be attached before any request finishes, because every
 * callback forwards to it.
 */
package app.moremenu.model

import android.content.Context
import android.location.Location
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.moremenu.presenter.MoreMenuPresenterContract
import app.paket.mile.pojo.PojoDynamicModul
import app.sync.DebugLog
import app.sync.LocationCallback
import app.sync.LocationTracker
import app.sync.SessionManager
import app.sync.PrefsStore
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.json.JSONObject

class MoreMenuModel: MoreMenuModelContract, RequestCallback {

    /**
     * Set by attachPresenter; a callback arriving before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: MoreMenuPresenterContract

    override fun requestLocation(context: Context?) {

        // The stored coordinates are read before location updates start, so a failed update still
        // logs out with the last known position.
        val fallbackLatitude = LocationTracker.getLastDoubleValue("currentLat")
        val fallbackLongitude = LocationTracker.getLastDoubleValue("currentLon")

        if (context != null) {
            LocationTracker.startLocationUpdates(context, object : LocationCallback{
                // The coordinates are read from LocationTracker again rather than from the
                // Location argument.
                override fun onSucceed(location: Location, isUsingLastLocation: Boolean) {
                    onLocationResult(
                        LocationTracker.getLastDoubleValue("currentLat"),
                        LocationTracker.getLastDoubleValue("currentLon")
                    )
                }

                override fun onFailed(message: String) {
                    onLocationResult(fallbackLatitude, fallbackLongitude)
                }
            })
        }else{
            // Without a context no location is requested, and logout goes out at once with the
            // stored coordinates.
            sendLogout(fallbackLatitude,fallbackLongitude)
        }

    }

    private fun onLocationResult(latitude: Double?, longitude: Double?){
        sendLogout(latitude,longitude)
    }

    override fun callApi(mutableMapItemValue: MutableMap<*, *>, id: String, method: String) {
        if(method == "GET"){

            var url = mutableMapItemValue["url"].toString()
            // The "header" entry must be a map; if it is missing, the cast throws before any
            // request is made.
            val header = mutableMapItemValue["header"] as MutableMap<String, String>
            DebugLog.logDebug(
                MoreMenuModel::class.java.simpleName,
                "getValueModuleApi",
                "isi header : $header"
            )
            // Jika url mengandung username, ganti ${username} pakai username dari session
            if (url.contains("username")) {
                DebugLog.logDebug(
                    MoreMenuModel::class.java.simpleName,
                    "getValueModuleApi",
                    "url yang ada username, isi url : $url"
                )
                val username = SessionManager.getUsername()
                val uri = url.replace("\${username}", username)
                DebugLog.logDebug(
                    MoreMenuModel::class.java.simpleName,
                    "getValueModuleApi",
                    "isi newUri : $uri"
                )
                ApiRequester.getWithToken(uri, header,id, this)
            }else{
                ApiRequester.getWithToken(url, header,id, this)
            }

        }else if (method == "POST"){

            val url = mutableMapItemValue["url"].toString()
            val header = mutableMapItemValue["header"] as MutableMap<String, String>
            // POST maps need both "header" and "postData" map entries, or the casts throw.
            val postData = mutableMapItemValue["postData"] as MutableMap<String, Any>
            ApiRequester.postWithData(url,header,postData,id, this)

        }
    }

    override fun attachPresenter(moreMenuPresenter: MoreMenuPresenterContract) {
        presenter = moreMenuPresenter
    }

    private fun sendLogout(currentLatitude: Double?, currentLongitude: Double?){
        val url = ApiEndpoints.getLogoutEndpoint()

        // org.json drops a key when put is given null, so a missing latitude or longitude is left
        // out of the body instead of being sent as null.
        val logoutPojo = JSONObject()
        val fcmToken = PrefsStore.getString2("SHARED_FCM_TOKEN", "")
        val loginManager = PrefsStore.getString2("SHARED_USER_NAME", "")

        logoutPojo.put("currentLat",currentLatitude)
        logoutPojo.put("currentLong",currentLongitude)
        logoutPojo.put("fcmToken",fcmToken)
        logoutPojo.put("username", loginManager)

        // The "logout" id is how onSuccess2 and onError recognise this response.
        ApiRequester.putToEndpoint(url, logoutPojo, "logout",this)

    }

    override fun onSuccess2(id: String, rawResponse: String?) {
        val json = Gson()
        // An empty or null body still counts as success: logout completes, and a row gets a blank
        // PojoDynamicModul that carries its id.
        if(rawResponse != null && rawResponse.isNotEmpty()){
            try {
                // The logout body is never parsed; any non-empty response is enough.
                if(id == "logout"){
                    presenter.onLogoutSuccess()
                }else{
                    val pojo = json.fromJson(rawResponse, PojoDynamicModul::class.java)
                    // The id is copied onto the parsed object so the view can tell which row it
                    // belongs to.
                    pojo.id = id
                    presenter.onModuleSuccess(pojo)
                }
            }catch (e: IllegalStateException){
                presenter.showError("", id)
            }catch (e: JsonParseException){
                presenter.showError("", id)
            }
        }else{
            if(id == "logout"){
                presenter.onLogoutSuccess()
            }else{
                val pojoModul = PojoDynamicModul()
                pojoModul.id = id
                presenter.onModuleSuccess(pojoModul)
            }
        }
    }

    override fun onError(message: String?, id: String) {
        presenter.showError(message, id)
    }

    override fun onFinish() {
        presenter.hideLoading()
    }

    /**
     * onStart and onFinish bracket each request, so the list is hidden while it runs and shown
     * again afterwards.
     */
    override fun onStart() {
        presenter.showLoading()
    }

}
