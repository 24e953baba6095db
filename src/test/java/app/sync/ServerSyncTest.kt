package app.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import app.api.ApiRequester
import app.api.RequestCallback
import app.backend.Backend
import app.backend.ObjectStore
import app.paket.mile.LoggedIn
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import java.io.File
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

/**
 * Save, sync, upload and download against the backend and object-store stand-ins: the full sync,
 * photo upload, attachment download, the server configuration refresh and the error log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class ServerSyncTest {
    private lateinit var backend: Backend
    private lateinit var store: ObjectStore
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        backend = Backend.start(0)
        LoggedIn.start(backend)
        store = ObjectStore.start(0)
        AwsS3Util.endpoint = store.url()
        AwsS3Util.bucket = "mile"
        AwsS3Util.clearClients()
    }

    @After
    fun stop() {
        backend.stop()
        store.stop()
    }

    private fun awaitWithServices(done: () -> Boolean) = LoggedIn.awaitWithServices(done)

    private fun serverTask(id: String): JSONObject {
        var body: String? = null
        ApiRequester.getWithListener("task/$id", "t", object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, response: String?) { body = response }
            override fun onError(error: String?, clazzSimpleName: String) { body = "{}" }
        }, "v2")
        LoggedIn.await { body != null }
        return JSONObject(body!!)
    }

    /** Opening the home screen stores the printer, app-view version and templates, and the create flows. */
    @Test
    fun homeScreenRefreshesTheServerConfiguration() {
        Robolectric.buildActivity(TaskListActivity::class.java).setup()
        LoggedIn.await { ControllerDb.readFlowsInCreateTask().isNotEmpty() }

        assertEquals("Printer-01", PrefsStore.getString("SHARED_PRINTER_ID", ""))
        assertEquals("1", PrefsStore.getString("SHARED_APPVIEW_VERSION", ""))
        val login = JSONObject(PrefsStore.getString("SHARED_LOGIN_DATA", ""))
        assertEquals("Delivery", login.getJSONArray("task").getJSONObject(0).getString("flow"))
        assertEquals("#1565C0", login.getJSONArray("organization_data").getJSONObject(0).getString("data"))
        assertEquals(listOf("Delivery"), ControllerDb.readFlowsInCreateTask().map { it.flow })
    }

    /** A task done here but still ongoing on the server is sent again after the queues drain, and stamped synced. */
    @Test
    fun fullSyncResendsADoneTaskTheServerLacks() {
        val end = DateUtils.formatWithPattern("yyyy-MM-dd") + " 23:59:59"
        // The home fetches the day's tasks as it starts; t1 is then done here.
        val host = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        LoggedIn.await { ControllerDb.readTask("t2").isNotEmpty() }
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "t1", "flow" to "Delivery", "taskStatus" to "done",
            "taskEndTime" to end, "note" to "left at door"), "t1")
        // A done task the server doesn't know (deleted there) is dropped from the check, not sent.
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "t7", "flow" to "Delivery", "taskStatus" to "done", "taskEndTime" to end), "t7")
        var result = ""

        SyncTools.uploadAndSyncData(host, false, false, object : SyncTools.RemainingCallback {
            override fun onSuccess() { result = "done" }
            override fun onError(remainingServer: Int) { result = "error $remainingServer" }
        })
        awaitWithServices { result.isNotEmpty() }

        assertEquals("done", result)
        assertEquals("done", serverTask("t1").getString("taskStatus"))
        assertEquals("left at door", serverTask("t1").getString("note"))
        @Suppress("UNCHECKED_CAST")
        val sync = ControllerDb.readTask("t1")["sync"] as Map<String, Any?>
        assertEquals("syncTaskDataDone", sync["source"])
        assertEquals("{}", serverTask("t7").toString())
        assertTrue(ControllerDb.readTask("t7")["sync"] == null)
    }

    /** An item the server no longer has is dropped from the queue and reported to the org's error log. */
    @Test
    fun itemTheServerLacksIsDroppedAndLogged() {
        ControllerDb.writeItemQueue("1", mapOf("itemId" to "GONE", "note" to "x"))

        TaskRepository.startSync(app)
        awaitWithServices { backend.received("log").isNotEmpty() && ControllerDb.readItemQueue().isEmpty() }

        val log = backend.received("log").single()
        assertTrue(log.getString("title").startsWith("itemRefId_NOTFOUND"))
        assertEquals("GONE", JSONObject(log.getString("message")).getString("itemId"))
        assertTrue(ControllerDb.readItemQueue().isEmpty())
    }

    /** With the org's mobile_telegram_log off, a lost item is still dropped but nothing is logged. */
    @Test
    fun lostItemsAreDroppedSilentlyWhenTheLogIsOff() {
        ControllerDb.writeItemOrganization("mobile_telegram_log", false)
        ControllerDb.writeItemQueue("1", mapOf("itemId" to "GONE"))

        TaskRepository.startSync(app)
        awaitWithServices { ControllerDb.readItemQueue().isEmpty() }

        Thread.sleep(300)
        assertTrue(ControllerDb.readItemQueue().isEmpty())
        assertTrue(backend.received("log").isEmpty())
    }

    private fun photo(name: String, width: Int, height: Int) = File(ControllerFile.getNotUploadedDailyFolder(), name).also { file ->
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 95, file.outputStream())
    }

    /** A done task's watermark photo is stamped, scaled to image_size and stored under the user's day by its plain name. */
    @Test
    fun donePhotoIsStampedResizedAndUploaded() {
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "t1", "flow" to "Delivery", "taskStatus" to "done",
            "taskCompletedTime" to "2026-12-17 10:30:00 +0700", "UserVar" to mutableMapOf<String, Any?>("nameOfReceiver" to "Ani")), "t1")
        ControllerDb.writeItemOrganization("image_size", 800)
        photo("watermarkphoto.driver1.t1.1700000000000.S.image", 1600, 1200)

        TaskRepository.startSync(app)
        val name = "photo.driver1.t1.1700000000000.S.image"
        val key = "mile/prod/driver1/${DateUtils.formatWithPattern("yyyy/MM/dd")}/$name"
        LoggedIn.await { store.objects[key] != null && ControllerFile.listFilesRecursively("uploaded").isNotEmpty() }

        val stored = BitmapFactory.decodeByteArray(store.objects[key], 0, store.objects[key]!!.size)
        assertEquals(800 to 600, stored.width to stored.height)
        assertEquals(listOf(name), ControllerFile.listFilesRecursively("uploaded").map { it.name })
        assertTrue(ControllerFile.listFilesRecursively("not_uploaded").isEmpty())
    }

    /** A task's attachment is queued once and fetched from the store by the download service. */
    @Test
    fun taskAttachmentIsDownloadedOnce() {
        store.objects["mile/tasks/t1/label.pdf"] = "%PDF-1.4 label".toByteArray()
        val task = mapOf<String, Any>("taskId" to "t1", "files" to mutableListOf(mutableMapOf<String, Any?>("url" to "${store.url()}/mile/tasks/t1/label.pdf")))

        ControllerFile.handleTaskFiles(app, task)
        ControllerFile.handleTaskFiles(app, task)
        assertEquals(1, ControllerDb.readDownloadQueue().size)
        awaitWithServices { ControllerDb.readDownloadQueue().isEmpty() }

        assertEquals("%PDF-1.4 label", ControllerFile.getDownloadedFile("t1_label.pdf").readText())
        assertTrue(ControllerDb.readDownloadQueue().isEmpty())
    }

    /**
     * Upload rules by task and name: a photo of an ongoing task waits; a watermark photo of a task
     * the server doesn't know goes up unstamped under its plain name; empty files are deleted and
     * temp copies kept back.
     */
    @Test
    fun uploadWaitsForDoneTasksAndSkipsEmptyAndTempFiles() {
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "t2", "flow" to "Delivery", "taskStatus" to "ongoing"), "t2")
        photo("photo.driver1.t2.1700000000000.S.image", 40, 30)
        photo("watermarkphoto.driver1.t9.1700000000000.S.image", 40, 30)
        photo("tempphoto.driver1.t2.1700000000001.S.image", 40, 30)
        File(ControllerFile.getNotUploadedDailyFolder(), "photo.driver1.t2.1700000000002.S.image").createNewFile()

        TaskRepository.startSync(app)
        LoggedIn.await { store.objects.size == 1 && ControllerFile.listFilesRecursively("uploaded").isNotEmpty() }

        assertEquals(listOf("photo.driver1.t9.1700000000000.S.image"), store.objects.keys.map { it.substringAfterLast('/') })
        assertEquals(setOf("photo.driver1.t2.1700000000000.S.image", "tempphoto.driver1.t2.1700000000001.S.image"),
            ControllerFile.listFilesRecursively("not_uploaded").map { it.name }.toSet())
    }
}
