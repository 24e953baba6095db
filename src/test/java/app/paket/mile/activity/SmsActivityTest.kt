/*
 * Builds SmsActivity with number and message extras and checks the activity it starts: an
 * ACTION_VIEW on an sms URI for the number, with the text under sms_body.
 */
package app.paket.mile.activity

import android.content.Intent
import app.paket.mile.activity.sendsms.SmsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SMS action: the phone's composer opens with the number and text from the extras. */
@RunWith(RobolectricTestRunner::class)
class SmsActivityTest {

    @Test
    fun opensTheComposerWithNumberAndMessage() {
        val intent = Intent().putExtra("phoneNumberValue", "+62811000111")
            .putExtra("messagesValue", "Paket tiba")
        val activity = Robolectric.buildActivity(SmsActivity::class.java, intent).setup().get()

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("sms", sent.data!!.scheme)
        // The scheme-specific part of the URI keeps the number as given, plus sign included.
        assertEquals("+62811000111", sent.data!!.schemeSpecificPart)
        assertEquals("Paket tiba", sent.getStringExtra("sms_body"))
    }
}
