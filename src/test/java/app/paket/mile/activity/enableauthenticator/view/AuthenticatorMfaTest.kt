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
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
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

/** J63-J64: authenticator MFA switched on with a TOTP code and off with the password, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatorMfaTest {
    private lateinit var backend: Backend

    @Before
    fun logIn() {
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        backend = Backend.start(0)
        LoggedIn.start(backend)
    }

    @After
    fun stop() = backend.stop()

    /** What an authenticator app shows for the secret now (RFC 6238, 30 s steps). */
    private fun totp(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
        val key = Backend::class.java.getDeclaredMethod("unbase32", String::class.java).apply { isAccessible = true }.invoke(null, secret) as ByteArray
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        return "%06d".format((ByteBuffer.wrap(hash, hash[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
    }

    /** Waits for the request's progress dialog to close and gives the message dialog shown after it, if any. */
    private fun answer(): String? {
        val progress = ShadowDialog.getLatestDialog()
        LoggedIn.await { !progress.isShowing }
        return ShadowDialog.getLatestDialog().takeIf { it !== progress }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun setupShowsSecretAndQrAndOnlyTheRightCodeEnablesMfa() {
        val screen = Robolectric.buildActivity(EnableAuthenticatorActivity::class.java).setup().get()
        screen.findViewById<View>(ViewIds.setupButton).performClick()
        assertEquals(null, answer())
        val secret = screen.findViewById<TextView>(ViewIds.secretText).text.toString()
        assertTrue(secret.isNotEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(ViewIds.qrWebView).visibility)

        screen.findViewById<EditText>(ViewIds.passwordInput).setText("secret1")
        screen.findViewById<EditText>(ViewIds.codeInput).setText(totp(secret, System.currentTimeMillis() / 30_000 + 20))
        screen.findViewById<View>(ViewIds.verifyButton).performClick()
        assertEquals(null, answer())
        assertFalse(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))

        screen.findViewById<EditText>(ViewIds.codeInput).setText(totp(secret))
        screen.findViewById<View>(ViewIds.verifyButton).performClick()
        assertEquals("MFA enabled", answer())
        assertTrue(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))
    }

    @Test
    fun mfaIsDisabledWithThePasswordOnly() {
        PrefsStore.putBoolean("SHARED_MFA_ENABLED", true)
        val screen = Robolectric.buildActivity(DisableCloudAuthenticatorActivity::class.java).setup().get()
        screen.findViewById<EditText>(ViewIds.passwordInput).setText("wrong")
        screen.findViewById<View>(ViewIds.disableMfaButton).performClick()
        assertEquals(null, answer())
        assertTrue(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))

        screen.findViewById<EditText>(ViewIds.passwordInput).setText("secret1")
        screen.findViewById<View>(ViewIds.disableMfaButton).performClick()
        assertEquals("MFA disabled", answer())
        assertFalse(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false))
    }
}
