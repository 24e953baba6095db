/*
 * Payment model contract: the presenter is attached first, and makePayment then receives a record
 * and the activity to work in.
 */
package app.paket.mile.base.payment.model

import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.base.payment.presenter.PaymentPresenter
import app.paket.mile.pojo.PojoPaymentRecordBrivivan

interface PaymentModel {
    fun attachPresenter(presenter: PaymentPresenter)

    fun makePayment(activity: AppCompatActivity, pojoPaymentRecordBrivivan: PojoPaymentRecordBrivivan)
}
