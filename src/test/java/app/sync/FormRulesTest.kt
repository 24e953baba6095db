/*
 * Checks the rules a task page's actions use, against a real ActionHandler taken from a
 * MainActivity that Robolectric builds before each test. Values written as "$temp/name" are
 * resolved from AppGlobals.tempData, which openPage clears so entries do not carry over between
 * tests. ConditionChecker's comparisons and callbacks, TextFormatter's rupiah, template and
 * substring rules, and AppTools' list filter and grouping are each checked with small traced
 * inputs.
 */
package app.sync

import app.action.ConditionChecker
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoCondition
import app.paket.mile.pojo.PojoFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The rules a task page's actions rest on: conditions, value formats, and list filter, sort and group. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class FormRulesTest {
    /**
     * Filled in openPage before every test.
     */
    private lateinit var handler: ActionHandler

    @Before
    fun openPage() {
        // An empty JSON object is stored as the org data before the activity is built.
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")
        // setup runs the full activity lifecycle, and the handler is taken from the resulting
        // activity.
        handler = Robolectric.buildActivity(MainActivity::class.java).setup().get().actionHandler
        AppGlobals.tempData.clear()
    }

    @Test
    fun conditionsCompareByOperatorAndRunTheirCallbackOrElseCallback() {
        AppGlobals.tempData["qty"] = "12"
        AppGlobals.tempData["limit"] = "9"
        // Checks $temp/qty ("12") against value. The default empty operator tests equality, as the
        // first three asserts show.
        fun pass(value: Any, operator: String = "", type: String = "") =
            ConditionChecker.check(handler, PojoCondition(from = "\$temp/qty", type = type, value = value, operator = operator))
        assertTrue(pass("12"))
        assertFalse(pass("13"))
        assertTrue(pass("13", "!="))
        // Numbers compare as numbers ("12" > "9"), the value read from its path; text never compares.
        assertTrue(pass("\$temp/limit", ">"))
        assertFalse(pass("\$temp/limit", "<="))
        // "abc" is not a number, so ">" fails rather than comparing as text.
        assertFalse(pass("abc", ">"))
        // NOT_EMPTY looks only at the from value "12", so the empty value is ignored; EMPTY is
        // therefore false.
        assertTrue(pass("", type = "NOT_EMPTY"))
        assertFalse(pass("", type = "EMPTY"))

        // One UPDATE_DATA action writes v into $temp/result, so tempData shows which callback ran.
        val set = { v: String -> arrayOf(PojoAction(action = "UPDATE_DATA", componentTo = "\$temp/result", value = v)) }
        // 12 does not equal 1, so elseCallBack runs and the message is toasted with $temp/qty
        // replaced by 12.
        ConditionChecker.check(handler, PojoCondition(from = "\$temp/qty", value = "1", message = "Too many: \$temp/qty",
            callBack = set("pass"), elseCallBack = set("fail")))
        assertEquals("fail", AppGlobals.tempData["result"])
        assertEquals("Too many: 12", ShadowToast.getTextOfLatestToast())
        // Equal values run callBack instead.
        ConditionChecker.check(handler, PojoCondition(from = "\$temp/qty", value = "12", callBack = set("pass"), elseCallBack = set("fail")))
        assertEquals("pass", AppGlobals.tempData["result"])
    }

    @Test
    fun valuesAreFormattedByTheirRules() {
        // Thousands are grouped with dots after an "Rp " prefix, so 1234567 becomes "Rp
        // 1.234.567".
        assertEquals("Rp 1.234.567", TextFormatter.formatRupiah("1234567"))
        assertEquals("Rp 0", TextFormatter.formatRupiah("0"))
        // The literal text "null" formats to an empty string.
        assertEquals("", TextFormatter.formatRupiah("null"))
        // ".upper" upper-cases "box" and ".rupiah" turns 1500 into "Rp 1.500".
        assertEquals("2 x BOX Rp 1.500", TextFormatter.formatWithMap("\$qty x \$name.upper \$price.rupiah",
            mapOf("qty" to 2, "name" to "box", "price" to "1500")))
        // A value that is missing blanks the whole line.
        assertEquals("", TextFormatter.formatWithMap("\$qty x \$name", mapOf("qty" to 2)))
        // "2,5" takes indexes 2 up to 5 of "abcdef", giving "cde". A single "3" takes the first
        // three characters. "2, 5" with a space is not read as a range, so the string comes back
        // whole.
        assertEquals("cde", TextFormatter.substringByParam("abcdef", "2,5"))
        assertEquals("abc", TextFormatter.substringByParam("abcdef", "3"))
        assertEquals("abcdef", TextFormatter.substringByParam("abcdef", "2, 5"))
    }

    @Test
    fun listRowsAreFilteredSortedAndGroupedByTheirRules() {
        // Row c's empty qty is used to test the EMPTY filters and the numeric comparisons.
        val rows = mutableListOf<Map<String, Any?>>(mapOf("id" to "a", "zone" to "N", "qty" to "10"),
            mapOf("id" to "b", "zone" to "S", "qty" to "9"), mapOf("id" to "c", "zone" to "N", "qty" to ""))
        AppGlobals.tempData["zone"] = "N"
        fun ids(vararg filters: PojoFilter) = AppTools.filterList(filters.toList(), rows, handler).map { it["id"] }
        // "$temp/zone" resolves to "N", so rows a and c match.
        assertEquals(listOf("a", "c"), ids(PojoFilter("zone", "\$temp/zone")))
        // Compared as numbers, 10 and 9 are >= 9 while row c's empty qty fails.
        assertEquals(listOf("a", "b"), ids(PojoFilter("qty", "9", ">=")))
        assertEquals(listOf("c"), ids(PojoFilter("qty", "\$EMPTY")))
        // When several filters are given, every one must hold.
        assertEquals(listOf("a"), ids(PojoFilter("zone", "N"), PojoFilter("qty", "\$NOT_EMPTY")))

        val sorted = rows.take(2).toMutableList<Any>()
        // applyFilter sorts the list in place. A filter with only a field sorts ascending by
        // number, 9 before 10, so b comes first; a text sort would have put "10" first.
        handler.applyFilter(PojoFilter("qty"), sorted)
        assertEquals(listOf("b", "a"), sorted.map { (it as Map<*, *>)["id"] })
        handler.applyFilter(PojoFilter("qty", "DESCENDING"), sorted)
        assertEquals(listOf("a", "b"), sorted.map { (it as Map<*, *>)["id"] })

        // Rows are grouped by zone and qty is summed: N gives 10 + empty = 10 as a Long. Other
        // fields keep the first row's values, so id is "a".
        val groups = AppTools.groupItems(rows, "zone", "SUM", "qty")
        assertEquals(10L, groups["N"]!!["qty"])
        assertEquals("a", groups["N"]!!["id"])
        assertEquals(9L, groups["S"]!!["qty"])
    }
}
