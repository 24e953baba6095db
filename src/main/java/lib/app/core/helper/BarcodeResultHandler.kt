package lib.app.core.helper

import android.content.Context
import app.paket.mile.PaketDriverV2App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a barcode reader result as scanResult, as a scanner result is stored: a JSON object
 * becomes a map, anything else trimmed text, and no barcode removes the old value.
 */
class BarcodeResultHandler(private val context: Context) {
    fun handle(barcode: String?) {
        if (barcode.isNullOrEmpty()) {
            PaketDriverV2App.globalData.remove("scanResult")
            return
        }
        PaketDriverV2App.globalData["scanResult"] = try {
            LinkedHashMap<String, Any?>(Gson().fromJson<Map<String, Any?>>(barcode, object : TypeToken<Map<String, Any?>>() {}.type))
        } catch (e: Exception) {
            barcode.trim()
        }
    }
}
