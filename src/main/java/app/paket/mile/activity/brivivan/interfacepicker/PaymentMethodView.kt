/*
 * Lists the payment interfaces of the wallet passed as a Parcelable extra and routes a tap to the
 * scanner (request 3) or to phone-number entry (request 56). The chosen option is kept in the
 * companion field selectedOption, which is shared by all instances. A successful result carrying
 * input triggers SDK activation, and only after activation succeeds does processPayment read the
 * serializable parameter map, create a Payment and log the values together with the wallet id,
 * option and input.
 */
package app.paket.mile.activity.brivivan.interfacepicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.R
import app.paket.mile.activity.ScanActivity
import app.paket.mile.activity.brivivan.phonenumberinput.PaymentPhoneNumber
import app.analytics.BrivivanActivation
import app.paket.mile.base.BaseToolbarActivity
import app.paket.mile.base.paymentmethod.PaymentMethodAdapter
import app.callback.ViewCallback
import app.paket.mile.pojo.PojoSupportedMobileWalletsBrivivan
import app.sync.DebugLog
import com.brivivan.couriersdk.ActivateCallback
import com.brivivan.couriersdk.ActivateError
import com.brivivan.couriersdk.Payment

/**
 * Lets the user choose a payment interface (QR code / barcode scan or phone number)
 * for the selected mobile wallet.
 */
class PaymentMethodView : BaseToolbarActivity(), ViewCallback {

    override fun getToolbar(): Toolbar = findViewById(R.id.defaultToolbar)

    override fun getRootView(): View? = findViewById<LinearLayout>(R.id.paymentMethodRoot)

    override fun getLayoutId(): Int = R.layout.activity_payment_method

    private var wallet: PojoSupportedMobileWalletsBrivivan? = null

    /**
     * The adapter starts empty and is filled by loadSupportedWallet. Passing this activity as the
     * ViewCallback routes taps to onItemClick.
     */
    private val adapter = PaymentMethodAdapter(ArrayList(), this)


    /**
     * Check activation status via the SDK.
     */
    private fun checkPaymentStatus(input: String) {
        // Progress is shown before the asynchronous activation. The error branch only shows a
        // message.
        showProgress()
        setProgressMessage("Checking payment status.")

        // processPayment runs only from onSuccess, so no payment is prepared when activation
        // fails.
        BrivivanActivation.activate(this, object : ActivateCallback {
            override fun onSuccess() {
                processPayment(input)
            }

            override fun onError(error: ActivateError) {
                showMessage(getString(R.string.brivivan_fail_activation))
            }
        })
    }

    /**
     * Prepares the payment for the selected mobile wallet and logs its parameters.
     */
    private fun processPayment(input: String) {
        @Suppress("UNCHECKED_CAST")
        val params = intent.getSerializableExtra("EXTRA_BRIVIVAN_DATA") as HashMap<String, String>
        Payment(this)
        val selectedWallet = wallet
        // Without a wallet, nothing is logged and the progress message is not updated.
        if (selectedWallet != null) {
            DebugLog.logDebug(
                PaymentMethodView::class.java.simpleName, "onResume",
                """
                    param contains
                    ${params["awb"]},
                    ${params[""]},
                    ${params[""]},
                    ${params[""]},
                    ${params[""]},
                    ${selectedWallet.id},
                    $selectedOption,
                    $input,
                    ${params["price"]}
                """.trimIndent()
            )
            setProgressMessage("Payment in process... ")
        }
    }

    /**
     * Open the phone number input.
     */
    private fun openPhoneNumberInput() {
        val intent = Intent(this, PaymentPhoneNumber::class.java)
        // Request code 56 is matched in onActivityResult to read the entered number.
        startActivityForResult(intent, 56)
    }

    /**
     * Load supported wallets from extras.
     */
    private fun loadSupportedWallet() {
        val bundle = intent.extras
        // A missing extra leaves wallet null, so the early return keeps the list empty.
        wallet = bundle?.getParcelable("EXTRA_SUPPORTED_MOBILE_WALLET")
        val w = wallet ?: return

        // The list is cleared before adding, so a repeated load does not duplicate entries.
        adapter.clearItems()
        adapter.listItems.addAll(w.interfaces)
        adapter.notifyDataSetChanged()
    }

    /**
     * Sets up the toolbar and the list of payment interfaces.
     */
    private fun setupRecyclerView() {
        setSupportActionBar(findViewById(R.id.defaultToolbar))

        findViewById<RecyclerView>(R.id.rvPaymentMethod).apply {
            layoutManager = LinearLayoutManager(this@PaymentMethodView, LinearLayoutManager.VERTICAL, false)
            adapter = this@PaymentMethodView.adapter
        }
    }

    /**
     * Open scan view.
     */
    private fun openScanner() {
        val scanActivity = Intent(this@PaymentMethodView, ScanActivity::class.java)
        // Request code 3 is matched in onActivityResult to read EXTRA_SCAN_RESULT.
        startActivityForResult(scanActivity, 3)
    }

    /*
        Item click
        */
    override fun onItemClick(view: View, position: Int) {
        // The option is stored before launching, so processPayment can include it later. Values
        // other than the three handled strings are stored but open nothing.
        selectedOption = adapter.listItems[position]
        when (adapter.listItems[position]) {
            "QRCODE", "BARCODE" -> openScanner()
            "PHONENUMBER" -> openPhoneNumberInput()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                3 -> {
                    val scanData: String? = data?.getStringExtra("EXTRA_SCAN_RESULT")
                    if (scanData != null) {
                        checkPaymentStatus(scanData)
                    } else {
                        // A successful scan without EXTRA_SCAN_RESULT shows a message instead of
                        // starting activation.
                        showMessage("Failed to scan.")
                    }
                }

                56 -> {
                    // orEmpty turns a missing extra into an empty string, which the check below
                    // skips silently.
                    val phoneNumber: String = data?.getStringExtra(Intent.EXTRA_PHONE_NUMBER).orEmpty()
                    if (!phoneNumber.isNullOrEmpty()) {
                        checkPaymentStatus(phoneNumber)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The RecyclerView gets its adapter before the items are loaded, so notifyDataSetChanged
        // reaches an attached list.
        setupRecyclerView()
        loadSupportedWallet()
    }

    companion object {
        /**
         * The companion field outlives any single activity instance and keeps the last tapped
         * option until the next tap.
         */
        var selectedOption: String = ""
    }
}
