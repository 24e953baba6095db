/*
 * Runs the task and item upload queues against a local backend. Before each test, the suite logs
 * in for a token, marks the network as having internet, and records the task-changes, queueStatus
 * and itemQueueStatus broadcasts. Requests report back on the main looper, so awaitMain idles it
 * until a condition holds or ten seconds pass. Services are found the way the app starts them,
 * then built and given one start command. Results are read from the local queues, the remaining
 * counts in broadcasts, and what the backend returns.
 */
package app.paket.mile.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.ApiRequester
import app.api.RequestCallback
import app.backend.Backend
import app.paket.mile.PaketDriverV2App
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.paket.mile.activity.TaskPage
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerDb
import app.callback.LifecycleCallback
import app.callback.MapCallback
import app.paket.mile.pojo.PojoParameterChooseItemForUser
import app.sync.ItemRepository
import app.sync.TaskRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The upload queues against the backend stand-in: tasks (HttpRequestService) and items (ItemRequestService). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PaketDriverV2App::class)
class SyncQueueTest {
    /**
     * Assigned in start() before every test.
     */
    private lateinit var backend: Backend
    private val app get() = RuntimeEnvironment.getApplication()
    private val broadcasts = mutableListOf<Intent>()

    /**
     * Captures the outcome of one request. onFinish sets done after either success or error, which
     * is what call() waits on.
     */
    private class Reply : RequestCallback {
        var body: String? = null
        var error: String? = null
        var done = false
        override fun onStart() {}
        override fun onSuccess2(clazzSimpleName: String, response: String?) { body = response }
        override fun onError(error: String?, clazzSimpleName: String) { this.error = error }
        override fun onFinish() { done = true }
    }

    /**
     * On timeout this returns without failing, so the assertions that follow report what went
     * wrong.
     */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Hands the reply to the request, then idles the main looper until onFinish has run.
     */
    private fun call(request: (RequestCallback) -> Unit) = Reply().also { request(it); awaitMain { it.done } }

    /**
     * body!! throws if the request ended with an error instead of a body.
     */
    private fun serverItem() = JSONObject(call { ApiRequester.getWithListener("item/ITEM-1", "t", it, "v2") }.body!!).getJSONObject("data")

    /** Runs the service from the start request that the image upload's completion sends. */
    private fun startAsTheAppDoes(service: Class<out android.app.Service>) {
        // Intents are collected across polls because each nextStartedService call removes an
        // intent from Robolectric's queue.
        val started = mutableListOf<Intent>()
        awaitMain {
            generateSequence { shadowOf(app).nextStartedService }.forEach { started += it }
            started.any { it.component?.className == service.name }
        }
        Robolectric.buildService(service, started.first { it.component?.className == service.name }).create().startCommand(0, 1)
    }

    @Before
    fun start() {
        backend = Backend.start(0)
        // All API calls below, including the services', go to this backend.
        ApiRequester.baseUrl = backend.url()
        val credentials = JSONObject().put("org_name", "demo")
            .put("user", JSONObject().put("email", "driver1@demo.test").put("password", "secret1"))
        // Logs in with the demo credentials and keeps the token from the response.
        val token = JSONObject(call { ApiRequester.postToEndpoint("login", credentials, "PojoLogin", it) }.body!!).getString("token")
        val network = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the INTERNET capability, so the app sees a working connection.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The token is stored under SHARED_TOKEN_LOGIN in the paket_mile_preference file.
        app.getSharedPreferences("paket_mile_preference", 0).edit().putString("SHARED_TOKEN_LOGIN", token).commit()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }
        // A single receiver records all three actions, in order, into broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
            IntentFilter("task-changes").apply { addAction("queueStatus"); addAction("itemQueueStatus") })
    }

    @After
    fun stop() = backend.stop()

    /**
     * A task completed on its page (a note typed, kept on the page, then the Complete button) is merged locally,
     * queued once, and patched by the service that the image upload starts.
     */
    @Test
    @Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
    fun taskCompletedOnItsPageIsQueuedOnceAndPatchedByTheService() {
        val page = TaskPage.open("Delivery")
        // The note is found by its view tag and committed with the Done action, which keeps it on
        // the page.
        val note = page.window.decorView.findViewWithTag<EditText>("note")
        note.requestFocus()
        note.setText("Back door")
        note.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Typing the note queues nothing. Only the Complete button below adds to the queue.
        assertTrue(ControllerDb.readTaskQueue().isEmpty())
        (page.findComponent("complete")!!.createView() as ViewGroup).getChildAt(0).performClick()

        // single() fails on zero entries or on more than one, so this also proves the task was
        // queued once.
        val queued = ControllerDb.readTaskQueue().single()["data"] as Map<*, *>
        assertEquals("done", queued["taskStatus"])
        assertEquals("Back door", (queued["UserVar"] as Map<*, *>)["note"])
        assertEquals("done", ControllerDb.readTask("t1")["taskStatus"])
        // The image upload finds nothing to send and then starts the task and item services.
        startAsTheAppDoes(HttpRequestService::class.java)
        // The service announces task-changes before sending anything.
        assertEquals("task-changes", broadcasts.first().action)
        // Two queueStatus broadcasts are expected, one before the patch and one after it.
        awaitMain { ControllerDb.readTaskQueue().isEmpty() && broadcasts.count { it.action == "queueStatus" } == 2 }

        assertTrue(ControllerDb.readTaskQueue().isEmpty())
        val task = JSONObject(call { ApiRequester.getWithListener("task/t1", "t", it, "v2") }.body!!)
        assertEquals("done", task.getString("taskStatus"))
        assertEquals("Back door", task.getJSONObject("UserVar").getString("note"))
        // The receiver value was not entered on this page, yet it is still on the server, so the
        // patch merged UserVar rather than replacing it.
        assertEquals("Ani", task.getJSONObject("UserVar").getString("receiver"))
        // The remaining count falls from 1 to 0 as the single entry is sent.
        assertEquals(listOf(1, 0), broadcasts.filter { it.action == "queueStatus" }.map { it.getIntExtra("remaining", -1) })
    }

    /**
     * The item queue in key order as numbers ("9" before "10"): patches by itemRefId, then a
     * delete-then-put by itemId.
     */
    @Test
    fun itemQueueIsSentInKeyOrderAsNumbers() {
        // Compared as strings, "10" would come before "9" and the old note would be sent last.
        // Sorting the keys as numbers sends 9, 10, 11.
        ControllerDb.writeItemQueue("9", mapOf("itemRefId" to "ITEM-1", "note" to "old"))
        ControllerDb.writeItemQueue("10", mapOf("itemRefId" to "ITEM-1", "note" to "new"))
        ControllerDb.writeItemQueue("11", mapOf("itemId" to "ITEM-1", "parcels" to listOf(mapOf("id" to "p3"))))

        // Sync is started first. The service is then found among the starts it caused.
        TaskRepository.startSync(app)
        startAsTheAppDoes(ItemRequestService::class.java)
        // Four broadcasts are expected: one before sending, then one after each of the three
        // entries.
        awaitMain { broadcasts.count { it.action == "itemQueueStatus" } == 4 }

        assertEquals(listOf(3, 2, 1, 0), broadcasts.filter { it.action == "itemQueueStatus" }.map { it.getIntExtra("remaining", -1) })
        assertTrue(ControllerDb.readItemQueue().isEmpty())
        val item = serverItem()
        // "new" wins because key 10 is sent after key 9.
        assertEquals("new", item.getString("note"))
        // The delete emptied the parcels, the put that followed set the queued ones.
        assertEquals("""[{"id":"p3"}]""", item.getJSONArray("parcels").toString())
    }

    /** Today's item is created on the server, stored as the global item, and checked as active. */
    @Test
    fun createdDailyItemIsStoredAndFoundActive() {
        var finished = false
        // The end time is today at 23:59:59, so the item is still active when it is checked below.
        val endTime = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()) + " 23:59:59"
        ItemRepository.createItem(app, JSONObject().put("itemBelongsTo", "driver1").put("itemEndTime", endTime), "v2",
            object : LifecycleCallback {
                override fun onStart() {}
                override fun onFinish() { finished = true }
            })
        awaitMain { finished }
        // createItem stores the reference id of the new item, which is then checked and submitted.
        val refId = ItemRepository.getItemRefId()!!
        assertTrue(refId.startsWith("ITEM-"))

        val results = mutableListOf<String>()
        // submitItem reports through one of three callbacks: an error, an invalid key, or an
        // active item with its snapshot.
        ItemRepository.submitItem(PojoParameterChooseItemForUser().apply { id = refId },
            object : MapCallback {
                override fun onError(error: String) { results += "error $error" }
                override fun onKey(key: String) { results += "invalid $key" }
                override fun onResult(snapshot: Map<String, Any>, key: String, status: Boolean) { results += "active $key ${snapshot["itemStatus"]}" }
            })
        awaitMain { results.isNotEmpty() }
        // Exactly one outcome is expected: the item is active and its status is available.
        assertEquals(listOf("active $refId available"), results)
    }

    /** A task the server refuses stops the chain and stays queued for the next start, with the server's message. */
    @Test
    fun refusedTaskStaysQueuedAndTheErrorIsBroadcast() {
        // GONE does not exist on the server, and t2 does.
        ControllerDb.writeTaskQueue("1", mapOf("taskId" to "GONE", "taskStatus" to "done"))
        ControllerDb.writeTaskQueue("2", mapOf("taskId" to "t2", "taskStatus" to "done"))

        // The service is built directly here, without going through the app's start path.
        Robolectric.buildService(HttpRequestService::class.java).create().startCommand(0, 1)
        awaitMain { broadcasts.any { it.hasExtra("errorMessage") } }

        // The last broadcast carries the server's reason for refusing the task.
        assertEquals("Failed to update task, Data not found", broadcasts.last().getStringExtra("errorMessage"))
        // Both keys are still queued, so nothing after the refused entry was sent. The keys are
        // sorted as strings so the check does not depend on read order.
        assertEquals(listOf("1", "2"), ControllerDb.readTaskQueue().map { it["key"] }.sortedBy { it.toString() })
    }
}
