/*
 * Shows the payment records in a vertical list and lets the user cancel a record with its row
 * button. The adapter and the presenter are built with this activity as their callback, and the
 * presenter is started in the constructor, before onCreate attaches the adapter to the
 * RecyclerView. A click on a cancel button finds the record by adapter position. A record with
 * isVoided equal to 1 only gets an info dialog; any other record gets a yes/no question, and a yes
 * hands the record to presenter.onPaymentSelected.
 */
package app.paket.mile.activity.brivivan.paymenthistory.view

import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import app.paket.mile.R
import app.paket.mile.base.BaseToolbarActivity
import app.paket.mile.base.payment.adapter.PaymentHistoryAdapter
import app.paket.mile.base.payment.model.PaymentModelImpl
import app.paket.mile.base.payment.presenter.PaymentPresenter
import app.paket.mile.base.payment.presenter.PaymentPresenterImpl
import app.callback.ViewCallback
import app.paket.mile.pojo.PojoPaymentRecordBrivivan
import app.sync.DialogHelper

class PaymentHistoryView() : BaseToolbarActivity(),ViewCallback,Parcelable {

    constructor(parcel: Parcel) : this()

    override fun getRootView(): View? {
        return linearlayout_master_payment_history
    }

    override fun getToolbar(): Toolbar {
        return defaultToolbar
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_payment_history
    }

    /**
     * The adapter starts with an empty list and gets this activity as its ViewCallback, which is
     * how row clicks reach onItemClick.
     */
    private val adapter: PaymentHistoryAdapter = PaymentHistoryAdapter(ArrayList(),this)
    private val presenter : PaymentPresenter = PaymentPresenterImpl(this,PaymentModelImpl())

    /**
     * An init block runs during construction, so presenter.start is called before onCreate and
     * before the list is attached to the RecyclerView.
     */
    init{
        presenter.start()
    }

    override fun onItemClick(view: View, position: Int) {

        // Only clicks on the cancel button are handled; clicks on any other view in a row are
        // ignored.
        if(view.id == R.id.btnRowPaymentHistoryCancelTransaction){
            val item:PojoPaymentRecordBrivivan = adapter.getItems().get(position)

            // Any isVoided value other than 1, such as 0, is treated as not yet canceled and leads
            // to the confirmation dialog.
            if(item.isVoided == 1){
                //Already canceled
                DialogHelper.showInfoDialog("Info","Transaction has been canceled",this,null)
            }else{
                //Need to cancel
                DialogHelper.createDefaultYesNoDialog("Do you want to cancel this transaction ?",this,DialogInterface.OnClickListener{
                    dialog, which ->
                    //On Yes Clicked
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        cancelTransaction(item)
                    }
                    dialog.dismiss()
                })
            }
        }
    }

    fun cancelTransaction(transaction:PojoPaymentRecordBrivivan){
        presenter.onPaymentSelected(transaction)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupRecyclerView()
    }

    fun setupRecyclerView(){
        val layoutManager: LinearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler_view_payment_history_brivivan.setLayoutManager(layoutManager)

        recycler_view_payment_history_brivivan.setAdapter(adapter)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    /**
     * The creator builds a fresh activity through the Parcel constructor, which reads nothing,
     * matching writeToParcel, which writes nothing.
     */
    companion object CREATOR : Parcelable.Creator<PaymentHistoryView> {
        override fun createFromParcel(parcel: Parcel): PaymentHistoryView {
            return PaymentHistoryView(parcel)
        }

        override fun newArray(size: Int): Array<PaymentHistoryView?> {
            return arrayOfNulls(size)
        }
    }
}
