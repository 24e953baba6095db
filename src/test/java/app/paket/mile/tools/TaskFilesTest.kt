package app.paket.mile.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.backend.Backend
import app.backend.ObjectStore
import app.paket.mile.LoggedIn
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.helper.AwsS3Util
import app.sync.DateUtils
import app.sync.TaskRepository
import app.paket.mile.service.DownloadService
import org.robolectric.Robolectric
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Task files against the object-store stand-in: photo upload (J52) and attachment download (J53). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class TaskFilesTest {
    private lateinit var backend: Backend
    private lateinit var store: ObjectStore
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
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

    private fun photo(name: String, width: Int, height: Int) = File(ControllerFile.getNotUploadedDailyFolder(), name).also { file ->
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 95, file.outputStream())
    }

    /** J52: a done task's watermark photo is stamped, scaled to image_size and stored under the user's day. */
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

    /** J53: a task's attachment is queued once and fetched from the store by the download service. */
    @Test
    fun taskAttachmentIsDownloadedOnce() {
        store.objects["mile/tasks/t1/label.pdf"] = "%PDF-1.4 label".toByteArray()
        val task = mapOf<String, Any>("taskId" to "t1", "files" to mutableListOf(mutableMapOf<String, Any?>("url" to "${store.url()}/mile/tasks/t1/label.pdf")))

        ControllerFile.handleTaskFiles(app, task)
        ControllerFile.handleTaskFiles(app, task)
        assertEquals(1, ControllerDb.readDownloadQueue().size)
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DownloadService::class.java.name }
        Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)
        LoggedIn.await { ControllerDb.readDownloadQueue().isEmpty() }

        assertEquals("%PDF-1.4 label", ControllerFile.getDownloadedFile("t1_label.pdf").readText())
        assertTrue(ControllerDb.readDownloadQueue().isEmpty())
    }
}
