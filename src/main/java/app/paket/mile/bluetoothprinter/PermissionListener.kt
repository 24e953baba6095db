/*
 * Handles a Dexter multi-permission check for printing. If every permission is granted, it stores
 * the pending action and asks the user to enable Bluetooth, with the result coming back under
 * PrinterUtils.REQUEST_ENABLE_BT. If a rationale is due or any permission is denied, it shows the
 * permission dialog instead.
 */
package app.paket.mile.bluetoothprinter

import android.bluetooth.BluetoothAdapter
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import app.paket.mile.pojo.PojoAction
import app.paket.mile.tools.ControllerDb

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PermissionListener(val action: PojoAction, val activity: AppCompatActivity) : MultiplePermissionsListener {
    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
        PrinterUtils.showPermissionDialog(activity)
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // A null report counts as denied, because null == true is false.
        if (report?.areAllPermissionsGranted() == true) {
            val requestEnableBt = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Remember the pending print action until Bluetooth has been enabled
            ControllerDb.writeValue(action, "DB_POJO_ACTION_PRINT")
            activity.startActivityForResult(requestEnableBt, PrinterUtils.REQUEST_ENABLE_BT)
        }else {
            PrinterUtils.showPermissionDialog(activity)
        }
    }
}
