package app.paket.mile.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.R
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerDb
import app.ui.component.TextComponent2
import f.a.a.h.list.ListComponent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Components of a task page opened from its template: an image slider, a segmented control and lists. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PageComponentsTest {
    private val d = "$"

    /** Opens task t1 on flow "Parts", whose start page holds the given components. */
    private fun open(vararg components: String, userVar: Map<String, Any?> = emptyMap()): MainActivity {
        val flow = JSONObject("""{"flow": "Parts", "pages": [{"pageId": "start", "isDefault": true, "component": [${components.joinToString()}]}]}""")
        return TaskPage.open("Parts", userVar, listOf(flow))
    }

    /** A LIST "parts" over the task's UserVar/parts, with the given rows and extra fields. */
    private fun list(rows: String, extra: String = "") =
        """{"type": "LIST", "name": "parts", "value": "${d}task/UserVar/parts", $extra "row": [$rows]}"""

    private fun items(vararg items: Map<String, Any?>) = mapOf("parts" to ArrayList(items.map { HashMap(it) }))

    /** Lays the list out as the screen does, so its rows are bound. */
    private fun rows(page: MainActivity): RecyclerView = (page.findComponent("parts") as ListComponent).recyclerView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
    }

    /** The user leaves the page, the stored task's parts change meanwhile, and the user comes back: the page reloads its list. */
    private fun returnAfterPartsChange(page: MainActivity, parts: Map<String, Any?>): RecyclerView {
        TaskPage.page.pause().stop()
        ControllerDb.writeTaskToPapers(ControllerDb.readTask("t1").toMutableMap().apply { put("UserVar", parts) }, "t1", false)
        TaskPage.page.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        return rows(page)
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    /** A slider with a blank value on a task without loadVehicleData opens empty: its counter reads "-/-". */
    @Test
    fun imageSliderWithoutItsVariableOpensEmpty() {
        val slider = open("""{"type": "IMAGE_SLIDER", "name": "photos", "value": ""}""").findComponent("photos")!!
        assertEquals(emptyList<Any>(), slider.getValue2())
        val counter = ((slider.createView() as ViewGroup).getChildAt(2) as ViewGroup).getChildAt(3) as TextView
        assertEquals("-/-", counter.text.toString())
    }

    /** The user's tap on Bad of a disabled segmented control leaves its value at 0. */
    @Test
    fun disabledSegmentedControlIgnoresTheTap() {
        val grade = open("""{"type": "SEGMENTED", "name": "grade", "label": "Good,Bad", "isEnable": false}""").findComponent("grade")!!
        grade.createView().findViewById<View>(R.id.btnSegmentedBad).performClick()
        assertEquals(0, grade.getValue2())
    }

    /** Rows of two layouts, chosen by each item's kind, each show their own item's text. */
    @Test
    fun rowsOfTwoLayoutsShowTheirOwnText() {
        val page = open(list(
            """{"type": "LAYOUT_LINEAR_VERTICAL", "name": "partRow", "child": [{"type": "TEXT", "name": "partTitle", "label": "${d}title"}]},
               {"type": "LAYOUT_LINEAR_VERTICAL", "name": "noteRow", "child": [{"type": "TEXT", "name": "noteText", "label": "${d}text"}]}""",
            """"rowConditions": [{"from": "kind", "value": "note", "callBack": [{"action": "SET_ROW", "layoutUsed": 1}],
                 "elseCallBack": [{"action": "SET_ROW", "layoutUsed": 0}]}],"""),
            userVar = items(mapOf("kind" to "part", "title" to "Bolt"), mapOf("kind" to "note", "text" to "Fragile")))
        rows(page)
        val list = returnAfterPartsChange(page, items(mapOf("kind" to "note", "text" to "Fragile"), mapOf("kind" to "part", "title" to "Bolt"), mapOf("kind" to "part", "title" to "Nut")))
        assertEquals(listOf("Fragile", "Bolt", "Nut"), (0..2).map { p ->
            list.row(p).let { it.findViewWithTag<TextView>("partTitle") ?: it.findViewWithTag("noteText") }.text.toString()
        })
    }

    /** Each row's colour swatch shows its own item's colour. */
    @Test
    fun eachRowsSwatchHasItsOwnColour() {
        val page = open(list("""{"type": "LAYOUT_LINEAR_HORIZONTAL", "name": "partRow",
                "child": [{"type": "VIEW", "name": "swatch", "width": "20", "height": "20", "background": "${d}colour"}]}"""),
            userVar = items(mapOf("colour" to "#FF0000"), mapOf("colour" to "#0000FF")))
        rows(page)
        val list = returnAfterPartsChange(page, items(mapOf("colour" to "#00FF00"), mapOf("colour" to "#0000FF")))
        assertEquals(listOf(Color.GREEN, Color.BLUE), (0..1).map { (list.row(it).findViewWithTag<View>("swatch").background as ColorDrawable).color })
    }

    /** On a list allowing one pick, the user's check of a second row is refused and the count reads "1 / 2". */
    @Test
    fun secondCheckBeyondTheLimitIsRefused() {
        val page = open(list("""{"type": "LAYOUT_LINEAR_HORIZONTAL", "name": "partRow",
                "child": [{"type": "CHECKBOX", "name": "picked"}, {"type": "TEXT", "name": "partTitle", "label": "${d}title"}]}""",
            """"isCheckable": true, "isShowCheckedCount": true, "selectedMaxLimit": {"value": "1"},"""),
            userVar = items(mapOf("title" to "Bolt"), mapOf("title" to "Nut")))
        val list = rows(page)
        fun box(p: Int) = list.row(p).findViewWithTag<CheckBox>("picked")
        box(0).performClick()
        box(1).performClick()
        assertTrue(box(0).isChecked)
        assertFalse(box(1).isChecked)
        assertEquals("1 / 2", (page.findComponent("partsCount") as TextComponent2).getValue2())
    }

    /** Typing in a row's field after the list's data was replaced, before the next layout, changes no item and does not crash. */
    @Test
    fun typingInARowAwaitingItsNewPositionIsIgnored() {
        val page = open(list("""{"type": "LAYOUT_LINEAR_VERTICAL", "name": "partRow", "child": [{"type": "INPUT", "name": "qty"}]}"""),
            userVar = items(mapOf("qty" to "1")))
        val field = rows(page).row(0).findViewWithTag<EditText>("qty")
        val parts = page.findComponent("parts") as ListComponent
        parts.onValueChange("${d}task/UserVar/parts", "task changed")
        field.setText("2")
        assertEquals("1", parts.adapter.items[0]["qty"])
    }
}
