/*
 * Shows a chat thread in a ChatKit message list and lets the user send text messages through
 * ChatRepository. The in-memory chatList is what the adapter is rebuilt from after each change.
 * Three update paths all change chatList, then clear and refill the adapter from it: live results
 * from ChatRepository.listenChats, local broadcasts, and the user's own sent messages. onResume
 * registers the receiver and starts listening, and onPause undoes both, so updates arrive only
 * while the screen is in the foreground. A loading dialog is shown on create and resume and
 * dismissed once a full list arrives.
 */
package app.paket.mile.activity.chat

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.paket.mile.R
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.paket.mile.pojo.Chat
import app.paket.mile.tools.ControllerDb

import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

import app.sync.AppTools
import shared.app.base.utils.ChatRepository
import app.sync.DateUtils
import app.sync.DialogHelper
import app.sync.PrefsStore
import app.sync.SessionManager
import shared.app.base.listener.ResultListener

import org.json.JSONObject

class ChatActivity : AppCompatActivity() {

    private lateinit var chatLocalBroadcastManager: LocalBroadcastManager
    private lateinit var chatBroadcastReceiver: BroadcastReceiver
    /**
     * Rebuilt from chatList on every change rather than updated item by item. It is assigned in
     * onCreate, so the receiver and listener callbacks that use it must not run before that.
     */
    private lateinit var adapter: MessagesListAdapter<Chat>
    private var imageLoader: ImageLoader? = null
    /**
     * New messages are inserted at index 0, so this list is kept newest first. Every path that
     * changes it then refills the adapter from it.
     */
    private var chatList: MutableList<Chat>? = null
    private lateinit var loadingBar: ProgressDialog

    /**
     * These three values are read once, when the activity object is constructed. Later preference
     * changes are not seen by this instance.
     */
    private val userId = PrefsStore.getString("SHARED_UID", "")
    private val userName = PrefsStore.getString("SHARED_USER_NAME", "")
    private val locationId = PrefsStore.getString("SHARED_LOCATION_ID", "")

    /**
     * Builds the message map from the input field plus session and preference values, then hands
     * it to ChatRepository. The message is added to the screen, from the same map, only once
     * sendChat calls back its listener.
     */
    private fun sendMessage() {
        val textMessage = findViewById<EditText>(R.id.editTextChat).text.toString()
        // Empty input sends nothing. Whitespace-only text is still sent, since nothing trims it.
        if(textMessage.length > 0){
            val data = HashMap<String, Any?>()
            data["timeStamp"] = DateUtils.timeStamp()
            data["value"] = textMessage
            // The chat path joins the user and location ids with a bar. For example, user 42 at
            // location 7 gives "42|7".
            data["chatPath"] = "$userId|$locationId"
            data["fromUsername"] = userName
            data["fromName"] = SessionManager.getFullName()
            data["locationId"] = locationId
            data["organizationId"] = SessionManager.getOrganizationId()
            ChatRepository.sendChat(this, data, object : ResultListener{
                override fun onResult(result: Any?) {
                    // runOnUiThread keeps the list and adapter changes on the main thread,
                    // whichever thread the listener is called on.
                    runOnUiThread {
                        val chat = ChatRepository.toChat(data)
                        chatList?.add(0, chat)
                        adapter.clear()
                        adapter.addToEnd(chatList, false)
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    /**
     * Setting the status bar colour needs API 21, so on older versions nothing happens.
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse.
     */
    fun applyStatusBarColor(activity: Activity, statusBarColor: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }

    /**
     * Only creates the receiver. Registration happens in onResume and unregistering in onPause, so
     * this must run in onCreate, before the first onResume.
     */
    private fun initBroadcastReceiver() {
        chatLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        chatBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A broadcast with EXTRA_FETCH_CHAT_LIST set to true reloads the whole list from
                // the local database. Any other broadcast is treated as carrying one message.
                if (intent?.getBooleanExtra("EXTRA_FETCH_CHAT_LIST", false) == true) {
                    if (!loadingBar.isShowing) {
                        loadingBar.show()
                    }
                    val dbChatList = ControllerDb.getChatRecords()
                    val chats = ChatRepository.parseChats(dbChatList)
                    // Replaces rather than merges: the database records become the entire list.
                    chatList?.clear()
                    chatList?.addAll(chats)
                    adapter.clear()
                    adapter.addToEnd(chatList, false)
                    adapter.notifyDataSetChanged()
                    if (loadingBar.isShowing) {
                        loadingBar.dismiss()
                    }
                } else {
                    // If chatFromIntent returns null, the list and adapter are left unchanged.
                    val chat = ChatRepository.chatFromIntent(intent)
                    chat?.let {
                        chatList?.add(0, it)
                        adapter.clear()
                        adapter.addToEnd(chatList, false)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }

    }

    /**
     * Order matters here. loadingBar, chatList and adapter are set up before initBroadcastReceiver
     * and before onResume, because the receiver and the listener callbacks use all three.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val toolbar:Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.title = "Chat"
        loadingBar = DialogHelper.createLoadingDialog(this)
        loadingBar.show()

        chatList = ArrayList()
        val holdersConfig = MessageHolders()
        holdersConfig.setIncomingTextLayout(R.layout.item_custom_incoming_text_message)
        holdersConfig.setOutcomingTextLayout(R.layout.item_custom_outcoming_text_message)
        holdersConfig.setIncomingImageLayout(R.layout.item_custom_incoming_image_message)
        holdersConfig.setOutcomingImageLayout(R.layout.item_custom_outcoming_image_message)
        val pojoLogin = ListTaskView.currentLogin
        // The adapter's sender id is the current login's username, or null if there is none.
        // ChatKit compares it with each message's user id to choose the incoming or outgoing
        // layout.
        adapter = MessagesListAdapter(pojoLogin?.username, holdersConfig, imageLoader)
        val messagesList = findViewById<MessagesList>(R.id.messagesList)
        messagesList!!.setAdapter(adapter)

        initBroadcastReceiver()

        val sendButton = findViewById<Button>(R.id.send_button)
        sendButton.setOnClickListener {
            // Without a network connection, nothing is sent and the typed text stays. With one,
            // the field is cleared right after sendMessage reads it, before the send completes.
            if(AppTools.hasNetwork(this)){
                sendMessage()
                findViewById<EditText>(R.id.editTextChat).text.clear()
            }else{
                AppTools.showMessage(this, getString(R.string.no_internet))
            }
        }

        // Organization data is stored as a JSON string. An empty value is replaced by "{}" so the
        // JSONObject constructor does not throw; neither colour key is then present.
        val organizationStr = PrefsStore.getString("SHARED_ORGANIZATION_DATA", "")
        val jObject = JSONObject(organizationStr.ifEmpty { "{}" })
        // The toolbar is tinted only when theme_colour exists, and its value must parse as a
        // colour, such as "#FF5722".
        if(jObject.has("theme_colour")){
            val themeColour = jObject.getString("theme_colour")
            val color = Color.parseColor(themeColour)
            themeColour?.let {
                toolbar.setBackgroundColor(color)
            }
        }

        if(jObject.has("status_bar_colour")){
            val statusBarColour = jObject.getString("status_bar_colour")
            statusBarColour?.let {
                applyStatusBarColor(this,statusBarColour)
            }
        }

        if(AppTools.shouldRequestPermission(this)){
            AppTools.requestPermission(this)
        }
    }

    /**
     * Unregistering here depends on ChatRepository.isListening() returning false. onPause, which
     * runs before onDestroy, has already unregistered the receiver and stopped listening.
     */
    override fun onDestroy() {
        if (!ChatRepository.isListening()) {
            chatLocalBroadcastManager.unregisterReceiver(chatBroadcastReceiver)
            ChatRepository.stopListening()
        }
        super.onDestroy()
    }

    /**
     * Shows the loading dialog, registers for "INTENT_RECEIVER_CHAT" broadcasts, then attaches a
     * new listener before startListening is called. Each listener result replaces chatList
     * completely.
     */
    override fun onResume() {
        super.onResume()
        if (!loadingBar.isShowing) {
            loadingBar.show()
        }

        chatLocalBroadcastManager.registerReceiver(chatBroadcastReceiver, IntentFilter("INTENT_RECEIVER_CHAT"))
        ChatRepository.listenChats(this, object : ResultListener {
            override fun onResult(result: Any?) {
                runOnUiThread {
                    chatList?.clear()
                    // The listener is expected to deliver an ArrayList<Chat>; the cast is
                    // unchecked.
                    chatList?.addAll(result as ArrayList<Chat>)
                    adapter.clear()
                    adapter.addToEnd(chatList, false)
                    adapter.notifyDataSetChanged()
                    // An IllegalArgumentException from dismiss is caught and ignored. The list
                    // update above has already been applied by then.
                    try {
                        if (loadingBar.isShowing) {
                            loadingBar.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {

                    }
                }
            }
        })
        ChatRepository.startListening()
    }

    /**
     * Mirrors onResume. Both steps are undone each time the activity leaves the foreground, so
     * register and unregister calls stay paired.
     */
    override fun onPause() {
        chatLocalBroadcastManager.unregisterReceiver(chatBroadcastReceiver)
        ChatRepository.stopListening()
        super.onPause()
    }

}
