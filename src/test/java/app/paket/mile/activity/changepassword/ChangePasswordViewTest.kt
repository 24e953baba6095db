package app.paket.mile.activity.changepassword

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.changepassword.view.ChangePasswordView
import app.paket.mile.activity.enableauthenticator.view.EnableAuthenticatorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Change password: the screen's own checks stop a wrong request; a right one is taken by the server and kept. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordViewTest {
    private lateinit var backend: Backend
    private lateinit var screen: ChangePasswordView

    @Before
    fun open() {
        backend = Backend.start(0)
        LoggedIn.start(backend)
        screen = Robolectric.buildActivity(ChangePasswordView::class.java).setup().get()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun submit(old: String, new: String, confirm: String) {
        screen.findViewById<EditText>(R.id.editTextOldPassword).setText(old)
        screen.findViewById<EditText>(R.id.editTextNewPassword).setText(new)
        screen.findViewById<EditText>(R.id.editTextConfirmNewPassword).setText(confirm)
        screen.findViewById<View>(R.id.imageButtonSubmit).performClick()
    }

    private fun shows(text: String, view: View = screen.window.decorView): Boolean =
        view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { shows(text, view.getChildAt(it)) }

    @Test
    fun wrongCurrentPasswordAndMismatchedConfirmationAreRefusedOnScreen() {
        submit("nope", "secret2", "secret2")
        LoggedIn.await { shows("Wrong old password") }
        assertTrue(shows("Wrong old password"))

        submit("secret1", "secret2", "secret3")
        LoggedIn.await { shows("Wrong password confirmation") }
        assertTrue(shows("Wrong password confirmation"))
    }

    /** The server takes the new password, the screen closes, and both later checks take the new one. */
    @Test
    fun aChangedPasswordIsTheOneTheLaterChecksAcceptAndTheScreenCloses() {
        submit("secret1", "secret9", "secret9")
        LoggedIn.await { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertEquals(screen.getString(R.string.info_change_password_succeed), ShadowToast.getTextOfLatestToast())

        // The screen's own check: the new password is now the old one, and the server agrees.
        screen = Robolectric.buildActivity(ChangePasswordView::class.java).setup().get()
        submit("secret9", "secret10", "secret10")
        LoggedIn.await { screen.isFinishing }
        assertTrue(screen.isFinishing)

        // The authenticator setup's password check passes it, and stops only at the setup not yet asked for.
        val enable = Robolectric.buildActivity(EnableAuthenticatorActivity::class.java).setup().get()
        enable.findViewById<EditText>(ViewIds.passwordInput).setText("secret10")
        enable.findViewById<EditText>(ViewIds.codeInput).setText("123456")
        enable.findViewById<View>(ViewIds.verifyButton).performClick()
        val noSecret = "Kode rahasia tidak ditemukan. Silakan coba pengaturan lagi."
        LoggedIn.await { shows(noSecret, enable.window.decorView) }
        assertTrue(shows(noSecret, enable.window.decorView))
    }
}
