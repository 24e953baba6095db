package app.paket.mile.activity.changepassword.view

import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.paket.mile.R

// View accessors of ChangePasswordView for the views of R.layout.activity_change_password that it uses
// (they replace the kotlinx.android.synthetic import of that layout).
val ChangePasswordView.linearlayout_master_activity_change: LinearLayout get() = findViewById(R.id.linearlayout_master_activity_change)
val ChangePasswordView.imageButtonSubmit: ImageButton get() = findViewById(R.id.imageButtonSubmit)
val ChangePasswordView.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val ChangePasswordView.editTextOldPassword: EditText get() = findViewById(R.id.editTextOldPassword)
val ChangePasswordView.editTextNewPassword: EditText get() = findViewById(R.id.editTextNewPassword)
val ChangePasswordView.editTextConfirmNewPassword: EditText get() = findViewById(R.id.editTextConfirmNewPassword)
