package app.paket.mile.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.backend.PaymentProvider
import app.paket.mile.R
import app.paket.mile.activity.brivivan.walletpicker.view.WalletPickerView
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.sync.AppGlobals
import app.sync.PrefsStore
import app.sync.SessionManager
import com.brivivan.couriersdk.Payment
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Collecting a task's COD amount on a task page whose button runs a PAYMENT action on the task's
 * UserVar/brivivanPayment (price and transaction id, as the combined order builds it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PaymentTest {
    private lateinit var activity: MainActivity
    private val cod = mapOf("transaction_id" to "TX-1", "price" to 15000)

    @Before
    fun openTask() {
        val template = JSONArray().put(JSONObject().put("flow", "Cod").put("pages", JSONArray().put(JSONObject()
            .put("pageId", "pay").put("isDefault", true).put("component", JSONArray().put(JSONObject().put("type", "BUTTON")
                .put("name", "pay").put("label", "Collect").put("onClick", JSONArray().put(JSONObject()
                    .put("action", "PAYMENT").put("componentFrom", "\$task/UserVar/brivivanPayment"))))))))
        val login = JSONObject().put("username", "driver1").put("token", "token-1").put("task", template).toString()
        PrefsStore.putString("SHARED_LOGIN_DATA", login)
        SessionManager.setLoginJson(login)
        SessionManager.setLogin(Gson().fromJson(login, PojoLogin::class.java))
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")
        AppGlobals.taskDataById.clear()
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "cod1", "flow" to "Cod", "taskStatus" to "ongoing",
            "UserVar" to mutableMapOf("brivivanPayment" to cod)), "cod1")
        PrefsStore.putString("SHARED_SELECTED_TASK_ID", "cod1")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("EXTRA_TASK_FLOW", "Cod")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun shows(text: String, view: View): Boolean =
        view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { shows(text, view.getChildAt(it)) }

    private fun paymentData() = (ControllerDb.readTask("cod1")["UserVar"] as Map<*, *>)["brivivanPaymentData"]

    @Test
    fun codPaymentStopsAtTheSdkActivationEvenForATransactionTheProviderReportsPaid() {
        val asked = mutableListOf<String>()
        val provider = object : PaymentProvider(0) {
            override fun isPaid(transactionID: String) = true.also { asked += transactionID }
        }
        try {
            Payment.host = provider.url()
            activity.executeAction(HashMap(cod), PojoAction(action = "PAYMENT"))
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(shows(activity.getString(R.string.brivivan_fail_activation), activity.window.decorView))
            assertNull(shadowOf(activity).nextStartedActivity)
            assertEquals(emptyList<String>(), asked)
            assertNull(paymentData())
        } finally {
            provider.stop()
        }
    }

    @Test
    fun walletPaymentOpensThePickerWhichStopsAtActivationWithNoWallet() {
        ((activity.findComponent("pay")!!.createView() as ViewGroup).getChildAt(0)).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4, started.requestCode)
        assertEquals(cod, started.intent.getSerializableExtra("EXTRA_BRIVIVAN_DATA"))

        val picker = Robolectric.buildActivity(WalletPickerView::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(picker.getString(R.string.brivivan_fail_activation), picker.window.decorView))
        assertEquals(0, picker.findViewById<RecyclerView>(R.id.recycler_view_list_payment_interface).adapter!!.itemCount)
    }
}
