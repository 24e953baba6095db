package app.paket.mile.activity.brivivan.paymenthistory.view

import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.R

// View accessors of PaymentHistoryView for the views of R.layout.activity_payment_history that it uses
// (they replace the kotlinx.android.synthetic import of that layout).
val PaymentHistoryView.linearlayout_master_payment_history: LinearLayout get() = findViewById(R.id.linearlayout_master_payment_history)
val PaymentHistoryView.defaultToolbar: Toolbar get() = findViewById(R.id.defaultToolbar)
val PaymentHistoryView.recycler_view_payment_history_brivivan: RecyclerView get() = findViewById(R.id.recycler_view_payment_history_brivivan)
