/*
 * Lists the supported mobile wallets and opens PaymentMethodView for the one the user picks. It
 * then passes that screen's finish-transaction result up to its own caller. The presenter is built
 * with an ActivationPresenter and started in the constructor; onCreate attaches the adapter and
 * then calls presenter.activate. When the child screen returns RESULT_OK with
 * EXTRA_FINISH_TRANSACTION set to true, this screen finishes with the same flag and data, so the
 * result moves one screen further up.
 */
package app.paket.mile.activity.brivivan.walletpicker.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import app.paket.mile.R
import app.paket.mile.activity.brivivan.interfacepicker.PaymentMethodView
import app.paket.mile.base.BaseToolbarActivity
import app.wallet.list.WalletListAdapter
import app.wallet.activation.ActivationPresenter
import app.wallet.picker.WalletPickerContract
import app.wallet.picker.WalletPickerPresenter
import app.callback.ViewCallback
import app.paket.mile.pojo.PojoSupportedMobileWalletsBrivivan

class WalletPickerView: BaseToolbarActivity(),ViewCallback {
    /**
     * This request code marks the PaymentMethodView launch, so onActivityResult reacts only to
     * that screen's result.
     */
    private val pickerRequestCode: Int = 9283
    val presenter: WalletPickerContract = WalletPickerPresenter(this, ActivationPresenter())
    val adapter: WalletListAdapter = WalletListAdapter(ArrayList(),this)

    init{
        presenter.start()
    }



    override fun onItemClick(view: View, position: Int) {
        val item: Any = adapter.listItems.get(position)
        // The cast throws ClassCastException if the adapter list holds an item of any other type.
        openPaymentMethod(item as PojoSupportedMobileWalletsBrivivan)
    }

    override fun getRootView(): View? {
        return linearlayout_master_interface_picker
    }

    override fun getToolbar(): Toolbar {
        return defaultToolbar
    }

    fun setupRecyclerView(){
        val llm: LinearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler_view_list_payment_interface.setLayoutManager(llm)
        recycler_view_list_payment_interface.setAdapter(adapter)

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wallet_picker_view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRecyclerView()
        presenter.activate()
    }

    fun openPaymentMethod(item:PojoSupportedMobileWalletsBrivivan){
        var intent: Intent = Intent(this,PaymentMethodView::class.java)
        intent.putExtra("EXTRA_SUPPORTED_MOBILE_WALLET",item)
        val extras = this.intent.extras
        // EXTRA_BRIVIVAN_DATA is copied from the intent that started this screen; if that intent
        // had no extras, null is stored under the key.
        intent.putExtra("EXTRA_BRIVIVAN_DATA",extras?.getSerializable("EXTRA_BRIVIVAN_DATA"))
        startActivityForResult(intent,pickerRequestCode)
    }

    fun finishWithTransaction(transactionData:String){
        // The result reuses the incoming intent, so the caller gets back its own extras, such as
        // EXTRA_BRIVIVAN_DATA, along with these two entries.
        intent.putExtra("EXTRA_FINISH_TRANSACTION",true)
        intent.putExtra("EXTRA_FINISH_TRANSACTION_DATA",transactionData)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancel, or a result for any other request code, is ignored and leaves the picker open.
        if(resultCode == Activity.RESULT_OK && requestCode == pickerRequestCode){
            if(data != null){
                var finishTransaction:Boolean = data.getBooleanExtra("EXTRA_FINISH_TRANSACTION",false)
                if(finishTransaction){
                    // A missing data string becomes an empty string, so finishWithTransaction
                    // always gets a non-null value.
                    val transactionData = data.getStringExtra("EXTRA_FINISH_TRANSACTION_DATA") ?: ""
                    finishWithTransaction(transactionData)
                }
            }

        }
    }


}
