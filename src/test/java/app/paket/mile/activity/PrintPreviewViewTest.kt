/*
 * Exercises PrintPreviewView as it is launched from the Print step's proof button. The first test
 * follows the started intent into the preview, lets its delayed capture run, feeds the preview's
 * result back to the task page and checks the saved receipt file. The second edits the
 * POJO_PRINT_LAYOUT extra to add a product list section and inspects the rendered text views.
 */
package app.paket.mile.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.paket.mile.LoggedIn
import app.paket.mile.ViewIds
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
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
        // Class name and request code are compared as one pair, so a failure shows both.
        assertEquals(PrintPreviewView::class.java.name to 6, request.component!!.className to code)
        assertEquals("upload", request.getStringExtra("EXTRA_ACTION_MODE"))

        val preview = Robolectric.buildActivity(PrintPreviewView::class.java, request).setup().get()
        // The preview captures its drawn layout two seconds after it is complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Asserting after the wait makes a wait that ends without the preview finishing fail at
        // this point.
        LoggedIn.await { preview.isFinishing }
        assertTrue(preview.isFinishing)
        TaskPage.returnWith(request, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        // The receipt user var holds a path; only its last segment is checked, both for the prefix
        // and for a file that ControllerFile can find.
        val name = TaskPage.userVar("receipt").toString().substringAfterLast("/")
        assertTrue(name, name.startsWith("print.receipt."))
        assertTrue(ControllerFile.findFile(name)!!.exists())
    }

    /** A product row without "prod" prints its seventh field in the last column, not the sixth field again. */
    @Test
    fun productRowPrintsItsLastFieldInTheLastColumn() {
        // Seven fields keyed 0 to 6 with values v0 to v6, and no prod key.
        val product = (0..6).associate { "$it" to "v$it" }
        val page = TaskPage.open("Print", mapOf("receiver" to "Ani", "productList" to listOf(product)))
        val (request, _) = TaskPage.click(page, "proof")
        val layout = JSONObject(request.getStringExtra("POJO_PRINT_LAYOUT")!!)
        layout.getJSONArray("body").put(JSONObject().put("printAction", "HMS_PRODUCT_LIST"))
        // The edited layout replaces the extra, so the preview renders the added product list
        // section.
        request.putExtra("POJO_PRINT_LAYOUT", layout.toString())

        val preview = Robolectric.buildActivity(PrintPreviewView::class.java, request).setup().get()
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) texts += v.text.toString().trim()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(preview.findViewById(ViewIds.linearParent))
        assertEquals(listOf(1, 1), listOf("v5", "v6").map { f -> texts.count { it == f } })
    }
}
