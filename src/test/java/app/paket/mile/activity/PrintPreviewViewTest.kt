package app.paket.mile.activity

import android.os.Looper
import app.paket.mile.LoggedIn
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A print button with actionMode "upload" renders its layout in the preview and attaches the image to the task. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PrintPreviewViewTest {

    @Test
    fun uploadPrintAttachesTheRenderedLayoutToTheTask() {
        val page = TaskPage.open("Print")
        val (request, code) = TaskPage.click(page, "proof")
        assertEquals(PrintPreviewView::class.java.name to 6, request.component!!.className to code)
        assertEquals("upload", request.getStringExtra("EXTRA_ACTION_MODE"))

        val preview = Robolectric.buildActivity(PrintPreviewView::class.java, request).setup().get()
        // The preview captures its drawn layout two seconds after it is complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        LoggedIn.await { preview.isFinishing }
        assertTrue(preview.isFinishing)
        TaskPage.returnWith(request, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        val name = TaskPage.userVar("receipt").toString().substringAfterLast("/")
        assertTrue(name, name.startsWith("print.receipt."))
        assertTrue(ControllerFile.findFile(name)!!.exists())
    }
}
