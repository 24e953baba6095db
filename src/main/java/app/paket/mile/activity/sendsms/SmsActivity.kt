/*
 * Reads a message and phone number from the launching intent's extras and opens an SMS composer
 * prefilled with them through an ACTION_VIEW intent on an sms URI.
 */
package app.paket.mile.activity.sendsms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity


class SmsActivity : AppCompatActivity()  {
    fun launchSmsComposer(message : String , phoneNumber : String) {
        // The message goes in the sms_body extra; fromParts encodes the number.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null)).putExtra("sms_body", message))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string instead of null.
        val getMessageFromIntent = this.intent.getStringExtra("messagesValue") ?: ""
        val getPhoneNumberFromIntent = this.intent.getStringExtra("phoneNumberValue") ?: ""
        launchSmsComposer(getMessageFromIntent,getPhoneNumberFromIntent)
    }
}
