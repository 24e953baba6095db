/*
 * Drives the authenticator MFA screens under Robolectric. Before each test the device is marked
 * online, a Backend is started and LoggedIn.start puts a session against it in place. Each test
 * then fills fields, clicks a button and calls answer(), which waits for the request's progress
 * dialog to close and returns the message of any dialog opened after it. Results are read from the
 * SHARED_MFA_ENABLED preference: enabling sets it and disabling clears it. A null answer with the
 * flag left unchanged is how a refused request shows up.
 */
package app.paket.mile.activity.enableauthenticator.view

import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.ViewIds
import app.paket.mile.activity.disablecloudauthenticator.view.DisableCloudAuthenticatorActivity
import app.sync.PrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Authenticator MFA switched on with a TOTP code and off with the password, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatorMfaTest {
    private lateinit var backend: Backend

    @Before
    fun logIn() {
        // Robolectric's active network lacks NET_CAPABILITY_INTERNET unless it is added. The app's
        // connectivity checks would then treat the device as offline and send no request.
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Each test gets its own Backend, which stop() shuts down after the test.
        backend = Backend.start(0)
        LoggedIn.start(backend)
    }

    @After
    fun stop() = backend.stop()

    /** Waits for the request's progress dialog to close and gives the message dialog shown after it, if any. */
    private fun answer(): String? {
        // The latest dialog here is taken to be the progress dialog the click just opened. So
        // answer() must be called straight after the click, before any other dialog can appear.
        val progress = ShadowDialog.getLatestDialog()
        LoggedIn.await { !progress.isShowing }
        // If no newer dialog exists, the latest is still the progress dialog, takeIf drops it and
        // the result is null. A newer dialog without an android.R.id.message view also gives null.
        return ShadowDialog.getLatestDialog().takeIf { it !== progress }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun setupShowsSecretAndQrAndOnlyTheRightCodeEnablesMfa() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // click listeners are ready.
        val screen = Robolectric.buildActivity(EnableAuthenticatorActivity::class.java).setup().get()
        screen.findViewById<View>(ViewIds.setupButton).performClick()
        // A successful setup request shows no message dialog. It fills the secret text and shows
        // the QR web view instead.
        assertEquals(null, answer())
        val secret = screen.findViewById<TextView>(ViewIds.secretText).text.toString()
        assertTrue(secret.isNotEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(ViewIds.qrWebView).visibility)

        screen.findViewById<EditText>(ViewIds.passwordInput).setText("secret1")
        // The second argument is a 30-second step count. The current step plus 20 is a code from
        // ten minutes ahead, for example step 56,666,666 becomes 56,666,686, and the test expects
        // it to be refused.
        screen.findViewById<EditText>(ViewIds.codeInput).setText(LoggedIn.totp(secret, System.currentTimeMillis() / 30_000 + 20))
        screen.findViewById<View>(ViewIds.verifyButton).performClick()
        // A refused code shows no message dialog and leaves the flag off.
        assertEquals(null, answer())
        assertFalse(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))

        // With no step given, totp gives the code for the current step, which is expected to
        // enable MFA.
        screen.findViewById<EditText>(ViewIds.codeInput).setText(LoggedIn.totp(secret))
        screen.findViewById<View>(ViewIds.verifyButton).performClick()
        assertEquals("MFA enabled", answer())
        assertTrue(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))
    }

    @Test
    fun mfaIsDisabledWithThePasswordOnly() {
        // The flag is set first, so the disable screen starts from an enabled state. The
        // wrong-password case can then show that the flag stays true.
        PrefsStore.putBoolean("SHARED_MFA_ENABLED", true)
        val screen = Robolectric.buildActivity(DisableCloudAuthenticatorActivity::class.java).setup().get()
        screen.findViewById<EditText>(ViewIds.passwordInput).setText("wrong")
        screen.findViewById<View>(ViewIds.disableMfaButton).performClick()
        // The wrong password gets no message dialog, and the flag must still be set.
        assertEquals(null, answer())
        assertTrue(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))

        // This is the same password the enable test types, and this time disabling is expected to
        // succeed.
        screen.findViewById<EditText>(ViewIds.passwordInput).setText("secret1")
        screen.findViewById<View>(ViewIds.disableMfaButton).performClick()
        assertEquals("MFA disabled", answer())
        assertFalse(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))
    }
}
