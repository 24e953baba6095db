package app.paket.mile.activity.brivivan.phonenumberinput

import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.paket.mile.R

// View accessors of PaymentPhoneNumber for the views of R.layout.activity_payment_phone_number that it uses
// (they replace the kotlinx.android.synthetic import of that layout).
val PaymentPhoneNumber.linearlayout_master_payment_phone_number: LinearLayout get() = findViewById(R.id.linearlayout_master_payment_phone_number)
val PaymentPhoneNumber.defaultToolbar: Toolbar get() = findViewById(R.id.defaultToolbar)
val PaymentPhoneNumber.editTextPhoneNumber: EditText get() = findViewById(R.id.editTextPhoneNumber)
