/*
 * Opens the Cash flow's MainActivity on task c1, built from the first app_view template in
 * seed.json, then drives SlipDenomValidator in two ways: through the page's checkSlips button and
 * by calling its checks directly. The setup fills the login, organization data, selected task id
 * and the task record before the activity is built, so the activity finds them when it is created.
 * Each test then changes task values with actionHandler.setValue on $task paths and reads either
 * the status component's text or a check's boolean result.
 */
package app.action

import android.content.Intent
import android.view.ViewGroup
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.sync.AppGlobals
import app.sync.PrefsStore
import app.sync.SessionManager
import app.ui.component.TextComponent2
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The seed's Cash page on a cash-in-transit task: slips paid in against the amounts in the sealed bags. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class SlipDenomValidatorTest {
    /**
     * openCashPage rewrites task c1 and builds a new activity before each test, so a value one
     * test sets is not seen by the next.
     */
    private lateinit var page: MainActivity

    /**
     * Rows are mutable HashMaps, which lets a test replace a field in place, as the denomination
     * check does with denom[0]["denomList"].
     */
    private fun row(vararg fields: Pair<String, Any>) = hashMapOf(*fields)

    @Before
    fun openCashPage() {
        // The path is relative to the directory the tests run from.
        val template = JSONObject(File("stubs/app/backend/seed.json").readText()).getJSONArray("app_view").getJSONObject(0).getJSONArray("template")
        // Gson reads this JSON into PojoLogin, with the template as the login's task.
        SessionManager.setLogin(Gson().fromJson(JSONObject().put("token", "token-1").put("task", template).toString(), PojoLogin::class.java))
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")
        PrefsStore.putString("SHARED_SELECTED_TASK_ID", "c1")
        // Clearing the cached task data and the download queue keeps anything left by an earlier
        // test out of this one.
        AppGlobals.taskDataById.clear()
        AppGlobals.getDownloadQueue().clear()
        // The slips for OR1 add up to 300 + 200 = 500, the same as the single outer bag sealed S1,
        // so the first click finds a match.
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "c1", "flow" to "Cash", "taskStatus" to "ongoing", "UserVar" to hashMapOf(
            "bankAccount" to "ACC-1",
            "bankSlip" to arrayListOf(row("baseOR" to "OR1", "currency" to "IDR", "amount" to "300"), row("baseOR" to "OR1", "currency" to "IDR", "amount" to "200")),
            "outerBagAmount" to arrayListOf(row("orSeal" to "OR1", "bagSeal" to "S1", "currency" to "IDR", "amount" to "500")))), "c1")
        // The EXTRA_TASK_FLOW extra selects the Cash flow, and setup() takes the activity through
        // create, start and resume.
        page = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("EXTRA_TASK_FLOW", "Cash")).setup().get()
    }

    @Test
    fun checkSlipsButtonTellsWhetherTheSlipsMatchTheBags() {
        val status = page.findComponent("status") as TextComponent2
        // Building the component's view here gives the button as its first child.
        val check = (page.findComponent("checkSlips")!!.createView() as ViewGroup).getChildAt(0)
        check.performClick()
        assertEquals("Slips match the bags", status.getValue2())

        // With the 200 slip gone, 300 is checked against the bag's 500, so the same button now
        // reports a difference.
        page.actionHandler.setValue("\$task/UserVar/bankSlip", arrayListOf(row("baseOR" to "OR1", "currency" to "IDR", "amount" to "300")))
        check.performClick()
        assertEquals("Slips differ", status.getValue2())
    }

    @Test
    fun eachCheckPassesOnMatchingAmountsAndFailsOtherwise() {
        val handler = page.actionHandler
        val validator = SlipDenomValidator(handler)
        // An empty bank account makes checkAllSlips pass, even though slips are stored; with the
        // account set and no slips, it fails.
        handler.setValue("\$task/UserVar/bankAccount", "")
        assertTrue(validator.checkAllSlips(null, null))
        handler.setValue("\$task/UserVar/bankAccount", "ACC-1")
        handler.setValue("\$task/UserVar/bankSlip", null)
        assertFalse(validator.checkAllSlips(null, null))

        // The slip in hand (by the action tag): its OR's slips may total less than its bags, not more; the stored copy wins.
        AppGlobals.tempData["bankSlip"] = arrayListOf(row("id" to "s1", "baseOR" to "OR1", "currency" to "IDR", "amount" to "400"))
        // The action tag picks which slip, by id, counts as the one in hand.
        handler.actionTag = "s1"
        val bags = arrayListOf(row("orSeal" to "OR1", "currency" to "IDR", "amount" to "500"))
        // With no stored copy, the tempData slip of 400 is compared with OR1's bag of 500 and
        // passes because it is not more.
        assertTrue(validator.checkCurrentSlip(null, bags))
        // The stored copy of 600 takes the place of the 400 in tempData and exceeds 500, so the
        // check fails.
        assertFalse(validator.checkCurrentSlip(arrayListOf(row("id" to "s1", "baseOR" to "OR1", "currency" to "IDR", "amount" to "600")), bags))

        val sealBag = arrayListOf(row("id" to "b1", "bagSeal" to "S1", "amount" to "500"))
        val inner = arrayListOf(row("bagSeal" to "S1", "amount" to "200"), row("bagSeal" to "S1", "amount" to "300"))
        // Inner bags of 200 + 300 sum to seal bag b1's 500; one inner bag alone (200) fails, and
        // so does b9, which names no seal bag.
        assertTrue(validator.checkInnerSeal(sealBag, inner, "b1"))
        assertFalse(validator.checkInnerSeal(sealBag, arrayListOf(inner[0]), "b1"))
        assertFalse(validator.checkInnerSeal(sealBag, inner, "b9"))

        // Denominations per currency against the task's bags sealed as S1; an extra currency fails.
        val denom = arrayListOf(row("denomList" to arrayListOf(row("currency_id" to "IDR", "amount" to "500"))))
        // The single IDR denomination of 500 equals the IDR amount of the task's bag sealed S1.
        assertTrue(validator.checkDenom(arrayListOf(row("id" to "S1")), denom))
        // denom[0] is changed in place; the added USD entry has no bag to match.
        denom[0]["denomList"] = arrayListOf(row("currency_id" to "IDR", "amount" to "500"), row("currency_id" to "USD", "amount" to "100"))
        assertFalse(validator.checkDenom(arrayListOf(row("id" to "S1")), denom))
    }
}
