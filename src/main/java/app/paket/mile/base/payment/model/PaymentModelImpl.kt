/*
 * Payment model that keeps the attached presenter and, for makePayment, constructs a
 * com.brivivan.couriersdk Payment bound to the given activity.
 */
package app.paket.mile.base.payment.model

import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.base.payment.presenter.PaymentPresenter
import app.paket.mile.pojo.PojoPaymentRecordBrivivan
import com.brivivan.couriersdk.Payment
import com.google.gson.Gson

class PaymentModelImpl : PaymentModel {
    /**
     * This is lateinit, so reading it before attachPresenter throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: PaymentPresenter
    private val jsonParser = Gson()

    override fun attachPresenter(presenter: PaymentPresenter) {
        this.presenter = presenter
    }

    override fun makePayment(activity: AppCompatActivity, pojoPaymentRecordBrivivan: PojoPaymentRecordBrivivan) {
        Payment(activity)
    }
}
