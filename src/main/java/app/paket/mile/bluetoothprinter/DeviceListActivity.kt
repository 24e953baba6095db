/*
 * Reads the paired devices once when the screen opens and shows them in a list with an empty view.
 * The calling screen reads the chosen address from the result.
 */
package app.paket.mile.bluetoothprinter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.R

/**
 * The printer picker: lists the paired Bluetooth devices, one "name\nMAC" row each. A tap returns
 * RESULT_OK with the device's MAC in EXTRA_DEVICE_ADDRESS; back returns RESULT_CANCELED.
 */
class DeviceListActivity : AppCompatActivity() {

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        // Set first, so leaving without a tap returns RESULT_CANCELED.
        setResult(RESULT_CANCELED)

        // A device without Bluetooth gives a null adapter, and the list then shows only the empty
        // view.
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        val devices = adapter?.bondedDevices.orEmpty().toList()
        val list = findViewById<ListView>(R.id.paired_devices)
        list.emptyView = findViewById(R.id.empty_devices)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { "${it.name}\n${it.address}" })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(EXTRA_DEVICE_ADDRESS, devices[position].address))
            finish()
        }
    }

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
    }
}
