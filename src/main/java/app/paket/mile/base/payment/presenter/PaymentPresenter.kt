/*
 * Presenter contract: start sets up, and onPaymentSelected handles a chosen record.
 */
package app.paket.mile.base.payment.presenter

import app.paket.mile.pojo.PojoPaymentRecordBrivivan

interface PaymentPresenter {
    fun start()

    fun onPaymentSelected(pojoPaymentRecordBrivivan: PojoPaymentRecordBrivivan)
}
