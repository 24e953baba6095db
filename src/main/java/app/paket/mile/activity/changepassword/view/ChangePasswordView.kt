/*
 * Runs the password change screen. The submit button hands control to a presenter built with this
 * activity and a TaskCreateModel. The other public methods check the three password fields, build
 * the JSON request body, and store the new password after a success. onCreate also sets the
 * toolbar and status bar colours from organization JSON kept in PrefsStore.
 */
package app.paket.mile.activity.changepassword.view

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View

import app.paket.mile.R
import app.paket.mile.base.BaseProgressActivity
import app.task.create.TaskCreateModel
import app.password.change.ChangePasswordContract
import app.password.change.ChangePasswordPresenter
import app.sync.AppTools
import app.sync.PrefsStore

import org.json.JSONObject

class ChangePasswordView : BaseProgressActivity() {

    val presenter: ChangePasswordContract = ChangePasswordPresenter(this, TaskCreateModel())

    override fun getRootView(): View? {
        return linearlayout_master_activity_change
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        imageButtonSubmit.setOnClickListener({ presenter.submit() })

        val organizationData:String = PrefsStore.getString2("SHARED_ORGANIZATION_DATA","")
        // An empty stored string becomes "{}", so both colour branches are skipped; a non-empty
        // string that is not valid JSON throws JSONException here.
        var jsonOrganizationData = JSONObject(organizationData.ifEmpty { "{}" })

        if(jsonOrganizationData.has("theme_colour")){
            val themeColour = jsonOrganizationData.getString("theme_colour")
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or names like "red",
            // and throws IllegalArgumentException for any other text.
            val parsedColor:Int = Color.parseColor(themeColour)
            if(themeColour != null){
                toolbar.setBackgroundColor(parsedColor)
            }
        }

        if(jsonOrganizationData.has("status_bar_colour")){
            val statusColour = jsonOrganizationData.getString("status_bar_colour")
            if(statusColour != null){
                applyStatusBarColor(this,statusColour)
            }
        }
    }

    fun applyStatusBarColor(activity: Activity,statusBarColor:String){
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar colour.
        if(Build.VERSION.SDK_INT >= 21){
            activity!!.getWindow().setStatusBarColor(Color.parseColor(statusBarColor))
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty old, empty new, empty
     * confirmation, an old password that differs from the stored one, then a mismatch between new
     * and confirmation. For example, with old and new both empty, only the old field shows an
     * error. Returns true only when every check passes.
     */
    fun validateInputs():Boolean{
        val oldPassword:String = editTextOldPassword.getText().toString()
        val validOldPassword:String = PrefsStore.getString2("SHARED_LOGIN_PASSWORD","")

        if(editTextOldPassword.getText().isEmpty()){
            editTextOldPassword.setError("Field required")
            editTextOldPassword.requestFocus()
        }else if(editTextNewPassword.getText().isEmpty()){
            editTextNewPassword.setError("Field required")
            editTextNewPassword.requestFocus()
        }else if(editTextConfirmNewPassword.getText().isEmpty()){
            editTextConfirmNewPassword.setError("Field required")
            editTextConfirmNewPassword.requestFocus()
        }else if(oldPassword!=validOldPassword){
            showMessage("Wrong old password")
        }else if(!(editTextNewPassword.text.toString().equals(editTextConfirmNewPassword.text.toString()))){
            showMessage("Wrong password confirmation")
        }else{
            return true
        }
        return false
    }

    /** The server took the new password: it becomes the one this screen and EnableAuthenticatorActivity check, and the screen closes. */
    fun onSubmitSuccess() {
        PrefsStore.putString("SHARED_LOGIN_PASSWORD", editTextNewPassword.text.toString())
        showSuccessMessage()
        finish()
    }

    fun showSuccessMessage() {
        val message: String = getString(R.string.info_change_password_succeed)
        AppTools.showInfoMessage(this, message)
    }

    /**
     * The body sends the new password under both "password" and "password_confirmation";
     * "username" comes from PrefsStore and is an empty string if nothing is stored.
     */
    fun buildRequestJson():JSONObject {
        val data: JSONObject = JSONObject()
        data.put("current_password", editTextOldPassword.text.toString())
        data.put("password", editTextNewPassword.text.toString())
        data.put("password_confirmation", editTextConfirmNewPassword.text.toString())
        data.put("username",PrefsStore.getString2("SHARED_USER_NAME",""))
        return data
    }
}
