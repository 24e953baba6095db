// Stand-in for the UXCam session-recording SDK (com.uxcam), which no served registry has. A plain
// stand-in: it records nothing and uploads nothing; it only keeps the session state the app's
// UxCamTracker starts, stops and reads back (recording flag, configuration, user identity).
package com.uxcam;

import com.uxcam.datamodel.UXConfig;

public final class UXCam {
    private static UXConfig config;
    private static boolean recording;
    private static boolean shortBreakAllowed;
    private static String userIdentity;

    private UXCam() {
    }

    public static void startWithConfiguration(UXConfig configuration) {
        config = configuration;
        recording = true;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void stopSessionAndUploadData() {
        recording = false;
    }

    public static void allowShortBreakForAnotherApp(boolean allow) {
        shortBreakAllowed = allow;
    }

    public static void setUserIdentity(String identity) {
        userIdentity = identity;
    }
}
