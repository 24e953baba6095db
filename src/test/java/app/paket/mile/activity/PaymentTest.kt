/*
 * Drives the Cod step of a task page opened with a brivivanPayment map and checks that both of its
 * payment paths stop at the SDK's activation. The COD button test points the SDK at a local
 * payment provider that would report every transaction paid and records what it is asked, then
 * verifies that nothing was queried or stored. The Wallet test follows the page's started intent
 * into WalletPickerView and checks that it shows the activation failure with an empty wallet list.
 */
package app.paket.mile.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.backend.PaymentProvider
import app.paket.mile.R
import app.paket.mile.activity.brivivan.walletpicker.view.WalletPickerView
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.sync.AppGlobals
import app.ui.component.TextComponent2
import com.brivivan.couriersdk.Activation
import com.brivivan.couriersdk.Payment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Collecting a task's COD amount on the seed's Cod page: its COD button (EXECUTE_ACTION) and its Wallet button
 * (PAYMENT) run on the task's UserVar/brivivanPayment (price and transaction id, as the combined order builds it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PaymentTest {
    private lateinit var activity: MainActivity
    /**
     * Serves both as the task's brivivanPayment value and as the expected EXTRA_BRIVIVAN_DATA, so
     * the map must come through the intent equal to itself.
     */
    private val cod = mapOf("transaction_id" to "TX-1", "price" to 15000)

    @Before
    fun openTask() {
        activity = TaskPage.open("Cod", mapOf("brivivanPayment" to cod))
    }

    private fun shows(text: String, view: View): Boolean =
        view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { shows(text, view.getChildAt(it)) }

    /** With brivivan_api_key empty, the SDK's activation fails before the provider is asked. */
    @Test
    fun codButtonStopsAtTheSdkActivationEvenForATransactionTheProviderReportsPaid() {
        val asked = mutableListOf<String>()
        // Answers paid for any id and records it, so an empty list afterwards proves the provider
        // was never asked.
        val provider = object : PaymentProvider(0) {
            override fun isPaid(transactionID: String) = true.also { asked += transactionID }
        }
        try {
            Payment.host = provider.url()
            (activity.findComponent("cod")!!.createView() as ViewGroup).getChildAt(0).performClick()
            // Runs the work posted to the main looper so the activation failure is on screen
            // before the checks.
            shadowOf(Looper.getMainLooper()).idle()

            assertFalse(Activation(activity).isActivated())
            assertTrue(shows(activity.getString(R.string.brivivan_fail_activation), activity.window.decorView))
            assertNull(shadowOf(activity).nextStartedActivity)
            assertEquals(emptyList<String>(), asked)
            // The status stays Not paid, and no brivivanPaymentData appears in AppGlobals.apiData
            // or in the task's user vars.
            assertEquals("Not paid", (activity.findComponent("status") as TextComponent2).getValue2())
            assertNull(AppGlobals.apiData["brivivanPaymentData"])
            assertNull(TaskPage.userVar("brivivanPaymentData"))
        } finally {
            // Stopped in finally so the provider is shut down even when an assertion fails.
            provider.stop()
        }
    }

    @Test
    fun walletPaymentOpensThePickerWhichStopsAtActivationWithNoWallet() {
        val (intent, code) = TaskPage.click(activity, "pay")
        assertEquals(4, code)
        assertEquals(cod, intent.getSerializableExtra("EXTRA_BRIVIVAN_DATA"))

        val picker = Robolectric.buildActivity(WalletPickerView::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(picker.getString(R.string.brivivan_fail_activation), picker.window.decorView))
        assertEquals(0, picker.findViewById<RecyclerView>(R.id.recycler_view_list_payment_interface).adapter!!.itemCount)
    }
}
