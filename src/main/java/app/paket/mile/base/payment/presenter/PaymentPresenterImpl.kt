/*
 * Presenter that links a payment history view to a payment model: start hands the model this
 * presenter, and a selected record shows progress and then goes to the model.
 */
package app.paket.mile.base.payment.presenter

import app.paket.mile.activity.brivivan.paymenthistory.view.PaymentHistoryView
import app.paket.mile.base.payment.model.PaymentModel
import app.paket.mile.pojo.PojoPaymentRecordBrivivan

class PaymentPresenterImpl(
    private val view: PaymentHistoryView,
    private val model: PaymentModel
) : PaymentPresenter {
    /**********************************************************************************
     *                               PAYMENT PRESENTER                                *
     **********************************************************************************/

    override fun start() {
        model.attachPresenter(this)
    }

    override fun onPaymentSelected(pojoPaymentRecordBrivivan: PojoPaymentRecordBrivivan) {
        view.showProgress()
        // The view is passed where an activity is expected, so PaymentHistoryView must be an
        // AppCompatActivity.
        model.makePayment(view, pojoPaymentRecordBrivivan)
    }
}
