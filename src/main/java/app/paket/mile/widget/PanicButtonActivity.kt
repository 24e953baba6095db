/*
 * Sends a panic alert, opened from the home screen widget, to a URL read from the stored login's
 * organization settings. onCreate loads the saved login, and each onResume reruns the gate in
 * checkLocationSettings: mock check, GPS enabled, Play Services, then the fine location permission
 * through Dexter. Once the permission is granted, the last known location is fetched with retries
 * on zero fixes and recorded in LocationTracker. Then sendPanicRequests posts one request per
 * login location and sends the user to the home screen. Request results arrive as toasts through
 * the RequestCallback methods.
 */
package app.paket.mile.widget

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.SuccessCallback
import app.paket.mile.R
import app.paket.mile.activity.SplashScreenActivity
import app.paket.mile.pojo.PojoDataOrganization
import app.paket.mile.pojo.PojoLocation
import app.paket.mile.pojo.PojoLogin
import app.sync.DateUtils
import app.sync.DialogHelper
import app.sync.LocationTracker
import app.sync.DebugLog
import app.sync.PrefsStore
import app.sync.SessionManager
import app.sync.AppTools
import app.sync.TextFormatter
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PanicButtonActivity : AppCompatActivity(), RequestCallback,
    OnSuccessListener<Location> {
    /**
     * Created at most once in checkLocationSettings and reused on every resume; onDestroy
     * dismisses it if it is still showing.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Counts last-location requests for the whole activity lifetime; it is incremented before the
     * listener runs and never reset.
     */
    private var attempts = 0
    /**
     * Replaced in onCreate by the parsed stored login; stays a blank default when nothing is
     * stored.
     */
    var login = PojoLogin()
    /**
     * Keeps the last matched panic settings between reads of panicButtonSettingData, so a later
     * read that finds no match returns the earlier map.
     */
    private var panicSettings = mutableMapOf<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Also sets the shared SessionManager.loginJson as a side effect before the check below.
        SessionManager.loginJson = PrefsStore.getString("SHARED_LOGIN_DATA", "")
        if (SessionManager.loginJson.isNotEmpty()) {
            login = Gson().fromJson(SessionManager.loginJson, PojoLogin::class.java)
        } else {
            Toast.makeText(applicationContext, "Please Re-login", Toast.LENGTH_LONG).show()
            redirectToSplash()
        }
    }

    /**
     * Only reached from onLocationPermissionGranted, or from onSuccess as a retry. A null last
     * location skips the retry logic and sends the panic without recording a fix, so coordinates
     * come from whatever LocationTracker last stored.
     */
    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        // Passing this activity to addOnSuccessListener below ties the listener to the activity,
        // which removes it when the activity stops.
        val task = LocationServices.getFusedLocationProviderClient(this).lastLocation
        attempts++
        task.addOnSuccessListener(this) { location: Location? ->
            if (location != null) onSuccess(location) else sendPanic()
        }
    }

    /**
     * Re-parses the stored login on every read instead of using the login field, and scans all
     * organization_data entries; the last one named panic_button_settings wins. With null
     * organization_data it starts the splash redirect but still returns the current panicSettings,
     * which sendPanicRequests then checks for emptiness.
     */
    private val panicButtonSettingData: MutableMap<String, Any>
        get() {
            val login = Gson().fromJson(PrefsStore.getString("SHARED_LOGIN_DATA", ""), PojoLogin::class.java)
            DebugLog.logDebug("PanicButtonActivity", "getPanicButtonSettingData", "1. "+login.organization_data)
            if(login.organization_data != null) {
                for(organizationData in login.organization_data) {
                    if(organizationData.data_name == "panic_button_settings") {
                        panicSettings = organizationData.data as MutableMap<String, Any>
                    }
                }
            } else {
                redirectToSplash()
            }
            DebugLog.logDebug("PanicButtonActivity", "getPanicButtonSettingData", "2. "+panicSettings)
            return panicSettings
        }

    /**
     * Worked case: requests run with attempts 1, 2, 3 and 4, and a 0,0 fix at attempts 1 to 3
     * triggers another fetch. At attempts 4 the fix is used even if it is still 0,0. A fix counts
     * as empty only when both coordinates are exactly zero.
     */
    override fun onSuccess(location: Location) {
        // an empty fix is retried a few times before it is used
        if (attempts < 4 && location.latitude == 0.00 && location.longitude == 0.00) {
            requestLastLocation()
        } else {
            // Recorded before sendPanic, which reads coordinates back from LocationTracker rather
            // than from this Location object.
            LocationTracker.onNewLocation(this, location)
            sendPanic()
        }
    }

    /**
     * Public entry used both with and without a location fix; it only forwards to
     * sendPanicRequests.
     */
    fun sendPanic() {
        sendPanicRequests()
    }

    private fun sendPanicRequests() {
        // Empty settings mean no panic_button_settings entry was found, and they fall through to
        // the no-permission toast.
        val settingsData = panicButtonSettingData
        if (!settingsData.isEmpty()) {
            DebugLog.logDebugMessage("isi settingsData : $settingsData")
            val url = settingsData["url"].toString()
            // The header map is taken from the settings by cast, so the header.* entries added
            // below go into that same map object.
            val header: MutableMap<String, String> = if (settingsData.containsKey("header")) {
                settingsData["header"] as MutableMap<String, String>
            } else {
                LinkedHashMap()
            }
            val body: MutableMap<String?, Any?> = LinkedHashMap()
            // The stored user name wins; login.username is only passed as the default.
            val name = PrefsStore.getString("SHARED_USER_NAME", login.username)
            val time = DateUtils.formatTime(DateUtils.formatWithTimeZone())
            // Both values come from the same formatWithTimeZone output, which must match
            // "yyyy-MM-dd HH:mm:ss Z" for the conversion to "dd MMMM yyyy".
            val date = DateUtils.convertDateFormat(DateUtils.formatWithTimeZone(), "yyyy-MM-dd HH:mm:ss Z",
                "dd MMMM yyyy")
            val coordinate: MutableMap<String?, Any?> = LinkedHashMap()
            val telp = login.phone
            val latitude = LocationTracker.getLastDoubleValue("currentLat")
            val longitude = LocationTracker.getLastDoubleValue("currentLon")
            // Coordinate, address and map link are sent only when both stored values exist;
            // otherwise those keys are left out of the body.
            val isCoordinateAvailable = (latitude != null && longitude != null)
            var extraMessage = ""
            // Each body.* entry adds a line to extraMessage and each header.* entry goes into
            // header; other keys such as url are ignored.
            settingsData.forEach { key, value ->
                extraMessage = collectSettingParam(extraMessage, header, key, value)
            }
            // Makes one POST per login location with the same body map, whose keys are rewritten
            // on each pass, so the requests differ only in location_id. With null or empty
            // locations nothing is sent, but the activity still goes home.
            val locations = login.locations
            if (locations != null) {
                for (location in locations) {
                    body["status"] = "Not Solved"
                    body["time"] = time
                    body["date"] = date
                    body["telp"] = telp
                    if (isCoordinateAvailable) {
                        coordinate["lat"] = latitude!!
                        coordinate["lng"] = longitude!!
                        body["address"] = AppTools.getAddressFromLocation(this, latitude, longitude)
                        body["url_address"] = AppTools.buildMapsLink(latitude, longitude)
                        body["coordinate"] = coordinate
                    }
                    body["location_id"] = location._id
                    body["username"] = name
                    body["extra_message"] = extraMessage
                    // Results come back through this activity's RequestCallback methods with tag
                    // "1".
                    ApiRequester.postWithData(url, header, body, "1", this)
                }
            }
            // Leaves for the home screen right after the post calls return, without waiting for
            // responses.
            goHome()
        } else {
            Toast.makeText(this,
                "You don't have permission",
                Toast.LENGTH_SHORT).show()
            goHome()
        }
    }

    /**
     * Used when no stored login or organization data exists; finishing removes this activity from
     * the back stack.
     */
    fun redirectToSplash() {
        val intent = Intent(this, SplashScreenActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Shown both on rationale and on denial; the OK button opens this app's settings page so the
     * user can grant location there.
     */
    fun showPermissionRationale() {
        AlertDialog.Builder(this)
            .setTitle("location permission")
            .setMessage("Location permission are needed to use this application")
            .setPositiveButton(android.R.string.ok) { di, i ->
                openAppSettings(this, di, i)
            }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Toasts only for a non-empty response body; empty responses give no feedback.
     */
    override fun onSuccess2(tag: String, responseString: String?) {
        if (!responseString.isNullOrEmpty()) {
            Toast.makeText(this,
                "Success",
                Toast.LENGTH_LONG).show()
        }
    }

    fun checkLocationSettings() {
        if (login == null) {
            Toast.makeText(applicationContext, "Please Re-login", Toast.LENGTH_LONG).show()
            redirectToSplash()
        } else {
            // Created only once, so repeated resumes do not stack loading dialogs.
            if (progressDialog == null) progressDialog = DialogHelper.showLoadingDialog(this)
            // If the location is reported as mocked, the flow stops here and this pass sends no
            // panic.
            if (!AppTools.isLocationMocked(null, this, true)) {
                if (!AppTools.isLocationEnabled(this)) {
                    // Showing the dialog can throw BadTokenException when the window is not ready;
                    // the catch then opens the location settings directly.
                    try {
                        DialogHelper.showMessageDialog(
                            "Info",
                            "Please enable your gps.",
                            this,
                            { dialogInterface, i -> openLocationSettings(this, dialogInterface, i) },
                            true
                        )
                    } catch (e: WindowManager.BadTokenException) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                } else {
                    // The permission is requested only after Play Services passes, since the fused
                    // location client depends on it.
                    AppTools.checkPlayServices(this, object : SuccessCallback {
                        override fun onSuccess() {
                            startPermissionCheck(this@PanicButtonActivity)
                        }
                    })
                }
            }
        }
    }


    /**
     * Shows the error for any request tag.
     */
    override fun onError(errorMessage: String?, tag: String) {
        Toast.makeText(this, "response error : $errorMessage", Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Dismissing before the window goes away keeps the dialog window from leaking.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(progressDialog != null) {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
    }

    /**
     * Reruns the whole gate each time the activity comes back, for example after the user returns
     * from the GPS or app settings screens.
     */
    override fun onResume() {
        super.onResume()
        checkLocationSettings()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Nothing to do when a request finishes; results are handled in onSuccess2 and onError.
     */
    override fun onFinish() {

    }

    /**
     * Both a denial and a rationale lead to the settings dialog; after the rationale,
     * continuePermissionRequest still lets the system prompt appear.
     */
    fun requestLocationPermission() {
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    onLocationPermissionDenied(this@PanicButtonActivity)
                    token.continuePermissionRequest()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        onLocationPermissionGranted(this@PanicButtonActivity)
                    } else {
                        onLocationPermissionDenied(this@PanicButtonActivity)
                    }
                }
            })
            .check()
    }

    /**
     * Goes to the launcher and finishes, so pressing back does not return to this screen.
     */
    private fun goHome() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
        finish()
    }

    /**
     * Static helpers that route permission, dialog and settings callbacks back into the given
     * activity.
     */
    companion object {

        private fun startPermissionCheck(activity: PanicButtonActivity) {
            activity.requestLocationPermission()
        }
        private fun onLocationPermissionGranted(activity: PanicButtonActivity) {
            activity.requestLastLocation()
        }
        private fun onLocationPermissionDenied(activity: PanicButtonActivity) {
            activity.showPermissionRationale()
        }

        // "body." entries are appended to the extra message, "header." entries go into the request header
        private fun collectSettingParam(extraMessage: String, header: MutableMap<String, String>, key: String, value: Any?): String {
            // Matches by contains, not by prefix, and replace drops every occurrence, so
            // "header.Authorization" sets header["Authorization"]. Values containing "task/" are
            // skipped in both branches. The message is returned because strings are immutable and
            // the caller reassigns it.
            var message = extraMessage
            if (key.contains("body.")) {
                val alias = key.replace("body.", "")
                if (!value.toString().contains("task/")) {
                    message += "$alias : ${TextFormatter.urlEncode(value.toString())}\n"
                }
            } else if (key.contains("header.")) {
                val alias = key.replace("header.", "")
                if (!value.toString().contains("task/")) {
                    header[alias] = TextFormatter.urlEncode(value.toString())
                }
            }
            return message
        }

        /**
         * The package URI opens this app's own details page; the dialog is dismissed afterwards.
         */
        private fun openAppSettings(activity: PanicButtonActivity, di: DialogInterface, i: Int) {
            val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            myAppSettings.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(myAppSettings)
            di.dismiss()
        }

        /**
         * Unlike openAppSettings, it leaves the dialog open.
         */
        private fun openLocationSettings(activity: PanicButtonActivity, dialogInterface: DialogInterface, i: Int) {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

    }
}
