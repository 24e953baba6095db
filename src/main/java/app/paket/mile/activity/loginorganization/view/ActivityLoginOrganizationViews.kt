package app.paket.mile.activity.loginorganization.view

import android.widget.Button
import android.widget.EditText
import app.paket.mile.R

// View accessors of LoginOrganizationActivity for the views of R.layout.activity_login_organization that it uses
// (they replace the kotlinx.android.synthetic import of that layout).
val LoginOrganizationActivity.edtOrganizationLogin: EditText get() = findViewById(R.id.edtOrganizationLogin)
val LoginOrganizationActivity.btnLogin: Button get() = findViewById(R.id.btnLogin)
