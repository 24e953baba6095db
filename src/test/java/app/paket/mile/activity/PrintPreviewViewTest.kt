package app.paket.mile.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.paket.mile.ViewIds
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoPrintLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J41: a print layout previewed on screen, then Continue hands the result back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PrintPreviewViewTest {

    @Test
    fun previewShowsTheLayoutAndContinueReturnsOk() {
        val layout = PojoPrintLayout().apply { title = "RESI"; titlePreview = "PAKET" }
        val intent = Intent(RuntimeEnvironment.getApplication(), PrintPreviewView::class.java)
            .putExtra("POJO_PRINT_LAYOUT", Gson().toJson(layout)).putExtra("EXTRA_ACTION_MODE", "preview")
            .putExtra("EXTRA_TARGET_CALLBACK", PojoAction()).putExtra("EXTRA_TASK_FLOW", "Delivery")
        val preview = Robolectric.buildActivity(PrintPreviewView::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val lines = preview.findViewById<ViewGroup>(ViewIds.linearParent).let { parent ->
            (0 until parent.childCount).mapNotNull { (parent.getChildAt(it) as? TextView)?.text?.toString() }
        }
        assertTrue(lines.toString(), lines.containsAll(listOf("PAKET", "RESI")))
        preview.findViewById<View>(ViewIds.buttonContinue).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
    }
}
