package shared.app.base.utils

import android.content.Context
import android.content.Intent
import app.paket.mile.pojo.Chat
import app.paket.mile.pojo.User
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.sync.PrefsStore
import app.sync.TextFormatter
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import shared.app.base.listener.ResultListener

/**
 * The chat of this user with the back office. Messages live in the Realtime Database under
 * chat/<chat group>/<user>/messages, the path FirebaseService listens on, and the last list is kept
 * in ControllerDb's chat records. While listening, the listener set by listenChats gets the whole
 * list, newest first, whenever a message arrives or changes; a message sent from here is shown by
 * the sender's own callback instead.
 */
object ChatRepository {
    private var listener: ResultListener? = null
    private var messages: DatabaseReference? = null
    private val records = LinkedHashMap<String, Map<String, Any?>>()
    private val sentKeys = HashSet<String>()
    private var attaching = false

    private val childListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) = keep(snapshot)

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) = keep(snapshot)

        override fun onChildRemoved(snapshot: DataSnapshot) {
            records.remove(snapshot.key)
            publish(true)
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }

    private fun keep(snapshot: DataSnapshot) {
        val key = snapshot.key ?: return
        @Suppress("UNCHECKED_CAST")
        val value = snapshot.value as? Map<String, Any?> ?: return
        records[key] = value + ("chatId" to key)
        publish(!attaching && !sentKeys.remove(key))
    }

    private fun publish(notify: Boolean) {
        val list = records.values.sortedByDescending { (it["timeStamp"] as? Number)?.toLong() ?: 0L }
        ControllerDb.writeChatRecords(list)
        if (notify) listener?.onResult(ArrayList(parseChats(list)))
    }

    private fun reference(): DatabaseReference {
        val user = TextFormatter.stripNonAlphanumeric(PrefsStore.getString("SHARED_USER_NAME_FIREBASE", ""))
        val group = TextFormatter.stripNonAlphanumeric(DataTools.getChatGroupId())
        return FirebaseDatabase.getInstance().reference.child("chat").child(group).child(user).child("messages")
    }

    /** Stores the message; the listener gets its key once it is written. */
    fun sendChat(context: Context, data: HashMap<String, Any?>, listener: ResultListener) {
        val message = reference().push()
        if (messages != null) message.key?.let { sentKeys.add(it) }
        message.setValue(data)
        listener.onResult(message.key)
    }

    fun toChat(data: Map<String, Any?>): Chat {
        val chat = Chat()
        chat.status = (data["status"] as? Number)?.toInt() ?: 0
        chat.fromName = data["fromName"]?.toString() ?: ""
        chat.fromUsername = data["fromUsername"]?.toString() ?: ""
        chat.locationId = data["locationId"]?.toString() ?: ""
        chat.timeStamp = (data["timeStamp"] as? Number)?.toLong() ?: 0L
        chat.value = data["value"]?.toString() ?: ""
        chat.chatId = data["chatId"]?.toString() ?: ""
        chat.chatPath = data["chatPath"]?.toString() ?: ""
        chat.organizationId = data["organizationId"]?.toString() ?: ""
        chat.userData = User(chat.fromUsername, chat.fromName, "", true)
        return chat
    }

    fun parseChats(dbRecords: List<Map<String, Any?>>): List<Chat> = dbRecords.map { toChat(it) }

    /** A message carried in an intent's extras (the same keys as a stored message), or null. */
    fun chatFromIntent(intent: Intent?): Chat? {
        val extras = intent?.extras ?: return null
        if (!extras.containsKey("value")) return null
        @Suppress("DEPRECATION")
        return toChat(extras.keySet().associateWith { extras.get(it) })
    }

    fun listenChats(context: Context, listener: ResultListener) {
        this.listener = listener
    }

    /** Reads the stored messages once (one list to the listener), then follows new ones. */
    fun startListening() {
        if (messages != null) return
        records.clear()
        val reference = reference()
        messages = reference
        attaching = true
        reference.addChildEventListener(childListener)
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (messages !== reference) return
                attaching = false
                publish(true)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    fun stopListening() {
        messages?.removeEventListener(childListener)
        messages = null
    }

    fun isListening(): Boolean = messages != null
}
