/*
 * Tests photo capture, gallery picks, text recognition and signatures on task t1's "Capture" page.
 * TaskPage.open stores the login, the task and the selection, then builds MainActivity and keeps
 * its controller in page. TaskPage.click presses a template button and takes the intent and
 * request code the activity started for a result. The answer goes back through returnWith or a
 * direct receiveResult. Outcomes are read from ControllerDb's stored component values, from the
 * task's UserVar through userVar, and from files that ControllerFile finds. Tests that depend on
 * labels call ImageLabeling.setFoundLabels before they open the page.
 */
package app.paket.mile.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import app.api.ApiRequester
import app.paket.mile.LoggedIn
import app.paket.mile.PaketDriverV2App
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.PrefsStore
import app.sync.SessionManager
import app.ui.component.ImageComponent
import app.ui.component.SignatureComponent
import app.ui.component.TextComponent2
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.dev.FullImageView
import app.paket.mile.pojo.PojoImage
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.mlkit.common.internal.MlKitInitProvider
import com.squareup.picasso.PicassoProvider
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import org.junit.Assert.assertNull
import org.robolectric.android.controller.ActivityController
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Opens the seed's task t1 on a flow of the seed's app-view template, as the task list does. */
object TaskPage {
    /**
     * Set after the first open, so the two content providers are set up only on that first call
     * while this object's state lasts.
     */
    private var started = false

    /**
     * Each entry of flows is appended to the template array of the seed's first app_view entry,
     * and userVar becomes the task's whole UserVar. The default gives the receiver "Ani", which
     * the signature screen shows as the signer's name. The controller is kept in page, so open
     * must run before returnWith or any other use of page.
     */
    fun open(flow: String, userVar: Map<String, Any?> = mapOf("receiver" to "Ani"), flows: List<JSONObject> = emptyList()): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's providers as the process starts: ML Kit and Picasso start in theirs, once.
        if (!started) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "app.paket.mile.mlkitinitprovider")
            Robolectric.setupContentProvider(PicassoProvider::class.java, "app.paket.mile.com.squareup.picasso")
        }
        started = true
        // Each "${backend}" in the seed text is replaced with ApiRequester.baseUrl before parsing,
        // so links in the seed carry that base URL.
        val seed = JSONObject(File("stubs/app/backend/seed.json").readText().replace("\${backend}", ApiRequester.baseUrl))
        // The apply appends the extra flows to the parsed template array itself, before toString
        // runs. The login's task therefore holds the seed flows followed by the given ones.
        val login = JSONObject().put("username", "driver1").put("token", "token-1")
            .put("task", seed.getJSONArray("app_view").getJSONObject(0).getJSONArray("template").apply { flows.forEach { put(it) } }).toString()
        // The same login text goes to the preference store and to the session's JSON. Gson also
        // parses it into PojoLogin, which becomes the session's login object.
        PrefsStore.putString("SHARED_LOGIN_DATA", login)
        SessionManager.setLoginJson(login)
        SessionManager.setLogin(Gson().fromJson(login, PojoLogin::class.java))
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")
        // Task data and the download queue are global, so clearing them keeps entries from an
        // earlier test out of this page.
        AppGlobals.taskDataById.clear()
        AppGlobals.getDownloadQueue().clear()
        // The first seed task becomes a mutable map, and its UserVar is swapped for a mutable copy
        // of userVar, so code that writes UserVar values can change it.
        val task = AppTools.jsonToMap(seed.getJSONArray("tasks").getJSONObject(0).toString()).toMutableMap()
        task["UserVar"] = userVar.toMutableMap()
        // Stored under the id "t1", the id that userVar and the tests read back.
        ControllerDb.writeTaskToPapers(task, "t1", false)
        @Suppress("UNCHECKED_CAST") AppTools.saveSelectedTask(task as MutableMap<String, Any>)
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("EXTRA_TASK_FLOW", flow).putExtra("EXTRA_IS_DETAIL_ONLY", false)
        // Stored component values are cleared before the activity is built, so readComponentValue
        // afterwards sees only what this page writes.
        ControllerDb.clearComponentValues()
        // Robolectric's setup takes the activity through create, start and resume, so the page is
        // built and visible when open returns.
        page = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return page.get()
    }

    /**
     * Replaced by each open, so returnWith and the tests' lifecycle calls act on the page opened
     * last.
     */
    lateinit var page: ActivityController<MainActivity>

    /** Returns to the page from a full-screen app as Android does: stopped, the result, then resumed. */
    fun returnWith(request: Intent, resultCode: Int, data: Intent?) {
        page.pause().stop()
        shadowOf(page.get()).receiveResult(request, resultCode, data)
        page.restart().resume()
        // Runs the work the page posted to the main looper while it handled the result or resumed,
        // so its effects are visible when returnWith returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the template button and returns what the app asked Android to start for a result. */
    fun click(activity: MainActivity, button: String): Pair<Intent, Int> {
        (activity.findComponent(button)!!.createView() as ViewGroup).getChildAt(0).performClick()
        // Takes the oldest intent started for a result that has not been taken yet. If the click
        // started none, this is null and the test fails on the next line.
        val started = shadowOf(activity).nextStartedActivityForResult
        return started.intent to started.requestCode
    }

    /**
     * Collects the text of every view with Material's snackbar_text id by walking the window's
     * whole view tree depth first. Snackbars still in the tree from earlier calls are included,
     * and the list is empty when none is shown.
     */
    fun snackbars(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) texts += (v as TextView).text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /**
     * Reads t1 from storage on each call, so it sees writes made after the page opened. The cast
     * fails if the stored task has no UserVar map.
     */
    fun userVar(key: String): Any? = (ControllerDb.readTask("t1")["UserVar"] as Map<*, *>)[key]
}

/**
 * CrashlyticsOff only replaces Crashlytics classes that Robolectric instruments, which is why the
 * Crashlytics package is listed in instrumentedPackages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class CaptureInTaskTest {
    /**
     * A 40 by 30 bitmap filled with red. The full-screen check samples its centre pixel (20, 15)
     * and expects a high red channel and a low green one.
     */
    private fun photo() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Draws a stroke on the pad as a finger would. */
    private fun sign(pad: SignaturePad) {
        // Each event's x and y are equal, so the stroke runs diagonally from (5, 5) through (20,
        // 20) and (40, 40) to (60, 60). Event times start 20 ms after the current uptime and rise
        // by one millisecond per event.
        var t = SystemClock.uptimeMillis()
        for ((action, xy) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 60f))
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t++ + 20, action, xy, xy, 0))
    }

    /**
     * The camera button must ask Android for ACTION_IMAGE_CAPTURE with request code 1. The answer
     * carries the photo as a Bitmap under the "data" extra, the thumbnail form a camera app
     * returns when no output location is given.
     */
    private fun takePhoto(activity: MainActivity) {
        val (intent, code) = TaskPage.click(activity, "camera")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        assertEquals(1, code)
        TaskPage.returnWith(intent, Activity.RESULT_OK, Intent().putExtra("data", photo()))
    }

    @Test
    fun cameraPhotoWithAnExpectedLabelIsSavedShownAndCanBeDeletedFullScreen() {
        // Set before the page opens, so the labeler reports "Parcel" at confidence 0.9 for the
        // captured photo.
        ImageLabeling.setFoundLabels(listOf(ImageLabel("Parcel", 0.9f)))
        val activity = TaskPage.open("Capture")
        takePhoto(activity)

        // The stored file name starts with "camera.photoImage". The task's UserVar "photo" holds
        // the same name, and the image's labels are stored under it.
        val saved = ControllerDb.readComponentValue("photoImage")!!
        assertTrue(saved, saved.startsWith("camera.photoImage"))
        assertTrue(ControllerFile.findFile(saved)!!.exists())
        assertEquals(saved, TaskPage.userVar("photo"))
        assertEquals("Parcel", ControllerDb.readImageLabels(saved)[0]["label"])

        // The view button starts the full-screen viewer for a result and passes the stored name as
        // EXTRA_IMAGE_RESOURCE.
        val (view, code) = TaskPage.click(activity, "view")
        assertEquals(saved, view.getStringExtra("EXTRA_IMAGE_RESOURCE"))
        val full = Robolectric.buildActivity(FullImageView::class.java, view).setup().get()
        val shown = full.findViewById<ImageView>(R.id.img_full)
        // Picasso hands its results over in batches 200 ms apart, by the paused clock.
        LoggedIn.await { SystemClock.sleep(100); shown.drawable != null }
        (shown.drawable as BitmapDrawable).bitmap.getPixel(20, 15).let { assertTrue(Color.red(it) > 200 && Color.green(it) < 60) }
        // The delete button must be visible, and pressing it finishes the viewer.
        full.findViewById<Button>(R.id.btn_delete).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertTrue(full.isFinishing)
        // The viewer's result is handed back to the page by hand. The page then sets UserVar
        // "photo" to an empty string and hides the preview.
        shadowOf(activity).receiveResult(view, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        assertEquals("", TaskPage.userVar("photo"))
        assertEquals(View.GONE, activity.findComponent("photoPreview")!!.createView().visibility)
    }

    @Test
    fun secondPhotoInARowIsTheOneStoredInTheTask() {
        val activity = TaskPage.open("Capture")
        val names = (1..2).map { n ->
            val (intent, _) = TaskPage.click(activity, "gallery")
            // Each pick writes its own JPEG into the cache directory and returns its file URI as
            // the result's data.
            val picked = File(activity.cacheDir, "picked$n.jpg")
            picked.outputStream().use { photo().compress(Bitmap.CompressFormat.JPEG, 90, it) }
            TaskPage.returnWith(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            // Moves the paused clock on by 5 ms, so the two saves happen at different clock times.
            SystemClock.sleep(5)
            ControllerDb.readComponentValue("photoImage")!!
        }
        // The two picks must give two different stored names, and the task keeps only the later
        // one.
        assertTrue(names[0] != names[1])
        assertEquals(names[1], TaskPage.userVar("photo"))
    }

    @Test
    fun photoWithoutAnExpectedLabelIsNotKept() {
        // "Cat" is not a label the page accepts, so the photo is dropped: nothing is stored and
        // the image component's value stays empty.
        ImageLabeling.setFoundLabels(listOf(ImageLabel("Cat", 0.9f)))
        val activity = TaskPage.open("Capture")
        takePhoto(activity)

        assertNull(ControllerDb.readComponentValue("photoImage"))
        assertEquals("", (activity.findComponent("photoImage") as ImageComponent).getValue2())
    }

    @Test
    fun galleryPhotoIsSavedAndStoredInTheTask() {
        val activity = TaskPage.open("Capture")
        val (intent, code) = TaskPage.click(activity, "gallery")
        // The gallery button asks for ACTION_GET_CONTENT with request code 7.
        assertEquals(Intent.ACTION_GET_CONTENT to 7, intent.action to code)
        val picked = File(activity.cacheDir, "picked.jpg")
        picked.outputStream().use { photo().compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // The result goes straight to the running page, without the stop and restart that
        // returnWith does. The looper is therefore idled afterwards to run the work the page
        // posted.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()

        val saved = ControllerDb.readComponentValue("photoImage")!!
        assertTrue(saved, saved.startsWith("gallery.photoImage"))
        assertTrue(ControllerFile.findFile(saved)!!.exists())
        assertEquals(saved, TaskPage.userVar("photo"))
    }

    /**
     * ML Kit's text recognizer is served, but its model runs in an Android-only native library that
     * brings the host JVM down; a camera thumbnail under 32 px is refused by ML Kit before that, so
     * the page's failure branch runs.
     */
    @Test
    fun ocrFailureRunsTheElseCallBack() {
        val activity = TaskPage.open("Capture")
        val (intent, code) = TaskPage.click(activity, "ocr")
        // The OCR button uses the camera intent with request code 8, apart from the photo button's
        // 1.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 8, intent.action to code)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("data", photo()))
        // Waits until the status text is no longer "Waiting". The test then checks the failure
        // branch's text and that no OCR result reached the global data or the task.
        LoggedIn.await { activity.status() != "Waiting" }

        assertEquals("No text", activity.status())
        assertNull(PaketDriverV2App.globalData["ocrResult"])
        assertNull(TaskPage.userVar("ocr"))
    }

    private fun MainActivity.status() = (findComponent("status") as TextComponent2).getValue2()

    @Test
    fun signatureAndNameAreSavedForTheTask() {
        val activity = TaskPage.open("Capture")
        val (intent, code) = TaskPage.click(activity, "sign")
        // The sign button starts SignatureActivity with request code 0.
        assertEquals(SignatureActivity::class.java.name to 0, intent.component!!.className to code)
        val screen = Robolectric.buildActivity(SignatureActivity::class.java, intent).setup().get()
        // The name field starts filled with UserVar "receiver", which is "Ani" from open's
        // default.
        assertEquals("Ani", screen.findViewById<EditText>(ViewIds.edtSignatureName).text.toString())
        sign(screen.findViewById(ViewIds.signaturePad))
        screen.findViewById<View>(ViewIds.btnSaveSignature).performClick()
        LoggedIn.await { screen.isFinishing }

        shadowOf(activity).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The page puts the saved signature in the app's global data as a PojoImage.
        val image = PaketDriverV2App.globalData["signatureImageResult"] as PojoImage
        assertEquals("Ani", image.signatureName)
        assertTrue(ControllerFile.findFile(image.localFilename)!!.exists())
        // The component value is the file name with the signer's name appended directly, with no
        // separator.
        assertEquals(image.localFilename + "Ani", ControllerDb.readComponentValue("signatureImage"))
        // Only signatureName and localFilename are compared, so other keys stored with the
        // signature are ignored.
        assertEquals(mapOf("signatureName" to "Ani", "localFilename" to image.localFilename),
            (TaskPage.userVar("signature") as Map<*, *>).filterKeys { it == "signatureName" || it == "localFilename" })
    }

    @Test
    fun signatureScreenAsksForASignatureThenAName() {
        val activity = TaskPage.open("Capture")
        val screen = Robolectric.buildActivity(SignatureActivity::class.java, TaskPage.click(activity, "sign").first).setup().get()
        // The prefilled name is cleared and nothing is drawn, so the first save is refused only
        // for the missing signature.
        screen.findViewById<EditText>(ViewIds.edtSignatureName).setText("")
        screen.findViewById<View>(ViewIds.btnSaveSignature).performClick()
        idle()
        assertEquals(listOf("Please sign."), TaskPage.snackbars(screen))
        sign(screen.findViewById(ViewIds.signaturePad))
        screen.findViewById<View>(ViewIds.btnSaveSignature).performClick()
        idle()
        // The earlier snackbar may still be in the view tree, so the test checks only that the
        // name message is present, and the screen must stay open.
        assertTrue(TaskPage.snackbars(screen).contains("Please insert name."))
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun inlineSignaturePadIsStoredWithTheReceiverName() {
        val activity = TaskPage.open("Capture")
        val pad = activity.findComponent("pad") as SignatureComponent
        sign(pad.signaturePad)
        ((pad.createView() as ViewGroup).getChildAt(1) as EditText).setText("Budi")
        (activity.findComponent("savePad")!!.createView() as ViewGroup).getChildAt(0).performClick()
        val stored = TaskPage.userVar("padSignature") as Map<*, *>
        assertEquals("Budi", stored["signatureName"])
        assertTrue(ControllerFile.findFile(stored["localFilename"].toString())!!.exists())
    }
}
