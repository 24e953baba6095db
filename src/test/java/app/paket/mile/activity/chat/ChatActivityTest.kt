/*
 * Runs ChatActivity against a started backend, with a logged-in user and a network that reports
 * internet capability. A message sent from the screen must appear in the message list and as a
 * child under the user's messages path in the Realtime Database. A message pushed to that path, as
 * the office would write it, must then appear in the list too.
 */
package app.paket.mile.activity.chat

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Chat with the back office through the Realtime Database, as ChatActivity and the office's console write it. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * JUnit makes a fresh instance of the class for each test, so a new backend is started for
     * every test and stopped after it.
     */
    private val backend = Backend.start(0)

    @After
    fun stopBackend() = backend.stop()

    private fun shows(text: String, view: View): Boolean =
        view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { shows(text, view.getChildAt(it)) }

    @Test
    fun sentMessageIsStoredAndTheOfficesReplyShows() {
        LoggedIn.start(backend)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network internet capability before the chat screen is built.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val list = chat.findViewById<View>(R.id.messagesList)

        chat.findViewById<EditText>(R.id.editTextChat).setText("On my way")
        chat.findViewById<View>(R.id.send_button).performClick()
        LoggedIn.await { shows("On my way", list) }
        assertTrue(shows("On my way", list))

        val messages = FirebaseDatabase.getInstance().reference.child("chat/org1/driver1/messages")
        val stored = mutableListOf<Map<*, *>>()
        messages.addChildEventListener(object : ChildEventListener {
            // Each added child's value is collected as a map; only additions matter here.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) { stored += snapshot.value as Map<*, *> }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        })
        // single() also requires that exactly one message was stored.
        assertEquals("On my way", stored.single()["value"])
        assertEquals("driver1", stored.single()["fromUsername"])

        // The reply's timestamp is set one second ahead of now, later than the message just sent.
        messages.push().setValue(mapOf("value" to "Please call the customer", "fromUsername" to "office", "fromName" to "Back Office",
            "timeStamp" to System.currentTimeMillis() + 1000, "status" to 0))
        LoggedIn.await { shows("Please call the customer", list) }
        assertTrue(shows("Please call the customer", list))
    }
}
