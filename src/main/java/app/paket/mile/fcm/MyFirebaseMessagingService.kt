/*
 * Receives push messages and passes each message's data map to NotifTools.handlePushData; new
 * registration tokens are only forwarded to the base class.
 */
package app.paket.mile.fcm

import app.paket.mile.tools.NotifTools
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotifTools.handlePushData(this, remoteMessage.data)
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
    }

}
