/*
 * Starts and stops UXCam session recording, only for orgs whose stored id occurs within the fixed
 * app key text. Starting ends any running session first, then starts with automatic screen tagging
 * and sets the user identity.
 */
package app.analytics

import com.uxcam.UXCam
import com.uxcam.datamodel.UXConfig
import app.sync.PrefsStore

object UxCamTracker {
    private var appKey : String = getAppKey()

    fun isOrgAllowed() : Boolean {
        val orgId = PrefsStore.getString2("SHARED_ORG_ID", "")
        return orgId.isNotBlank() && appKey.contains(orgId)
    }

    fun startRecording(){
        if(isOrgAllowed()){
            stopRecording()

            val configuration = UXConfig.Builder("YOUR_UXCAM_APP_KEY")
            configuration.enableAutomaticScreenNameTagging(true)
            configuration.enableImprovedScreenCapture(true)

            UXCam.startWithConfiguration(configuration.build());
            identifyUser()
        }
    }

    fun stopRecording(){
        try {
            if(UXCam.isRecording()){
                UXCam.stopSessionAndUploadData()
            }
        }catch (e : NullPointerException){
        }
    }

    fun allowShortBreak(){
        try {
            UXCam.allowShortBreakForAnotherApp(true);
        }catch (e : NullPointerException){
        }
    }

    /**
     * Falls back to "unknown" when no user name is stored; like the other SDK calls here, a
     * NullPointerException is ignored.
     */
    fun identifyUser(){
        try {
            UXCam.setUserIdentity(PrefsStore.getString2("SHARED_USER_NAME", "unknown"));
        }catch (e:NullPointerException){
        }
    }

    fun getAppKey() : String {
        // Two ids joined by " | "; isOrgAllowed matches either one by substring.
        return "5bb3388b6c49613e03728944"+" | "+"60890d7e2bab6657a6476390"
    }
}
