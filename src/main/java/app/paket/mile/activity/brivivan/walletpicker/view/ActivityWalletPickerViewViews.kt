package app.paket.mile.activity.brivivan.walletpicker.view

import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.R

// View accessors of WalletPickerView for the views of R.layout.activity_wallet_picker_view that it uses
// (they replace the kotlinx.android.synthetic import of that layout).
val WalletPickerView.linearlayout_master_interface_picker: LinearLayout get() = findViewById(R.id.linearlayout_master_interface_picker)
val WalletPickerView.defaultToolbar: Toolbar get() = findViewById(R.id.defaultToolbar)
val WalletPickerView.recycler_view_list_payment_interface: RecyclerView get() = findViewById(R.id.recycler_view_list_payment_interface)
