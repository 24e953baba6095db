/*
 * Asks for a phone number, and its OK menu action returns the typed text to the calling activity
 * as Intent.EXTRA_PHONE_NUMBER with RESULT_OK, then closes the screen.
 */
package app.paket.mile.activity.brivivan.phonenumberinput

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import app.paket.mile.R
import app.paket.mile.base.BaseToolbarActivity

class PaymentPhoneNumber: BaseToolbarActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_payment_phone_number
    }

    override fun getRootView(): View? {
        return linearlayout_master_payment_phone_number
    }

    override fun getToolbar(): Toolbar {
        return defaultToolbar
    }



    override fun onCreateOptionsMenu(menu:Menu?):Boolean{
        menuInflater.inflate(R.menu.menu_insert_phone_number,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The text is returned as typed, even when it is empty; every other menu item, the OK item
        // included, still goes on to the superclass handler.
        if(item.itemId == R.id.btnOkInsertPhoneNumber){
            val resultIntent = Intent()
            resultIntent.putExtra(Intent.EXTRA_PHONE_NUMBER,editTextPhoneNumber.text.toString())
            setResult(Activity.RESULT_OK,resultIntent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
