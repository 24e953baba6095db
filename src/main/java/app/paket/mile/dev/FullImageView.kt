/*
 * Shows one image full-screen and lets the caller request its deletion. onCreate loads the image
 * either from a URI string extra through AppTools.displayImage or by decoding a byte array extra,
 * and tints the status bar from the stored organization settings. It then shows the delete button
 * only when the selected task from preferences is not done and the intent allowed deletion. Delete
 * returns RESULT_OK with the same intent carrying EXTRA_IS_DELETE, so the calling screen performs
 * the deletion.
 */
package app.paket.mile.dev

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.R
import app.paket.mile.tools.ControllerDb
import app.sync.PrefsStore
import app.sync.AppTools
import org.json.JSONObject

class FullImageView : AppCompatActivity() {

    lateinit var selectedTaskIdLocal: String

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Looks up each view once and caches it by id; a null result is not stored, so a missing view
     * is searched for again on every call.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image_view)

        loadStatusBarColor()

        if (intent.hasExtra("EXTRA_IMAGE_RESOURCE")) {
            val imageUri = intent.getStringExtra("EXTRA_IMAGE_RESOURCE").orEmpty()
            AppTools.displayImage(this, imageUri, findCachedView(R.id.img_full) as ImageView, false)
        } else if (intent.hasExtra("byte_array")) {
            // A missing array becomes empty; zero bytes decode to a null bitmap, which leaves the
            // image view empty.
            val bArr = intent.getByteArrayExtra("byte_array") ?: ByteArray(0)
            val bmp = BitmapFactory.decodeByteArray(bArr, 0, bArr.size)
            (findCachedView(R.id.img_full) as ImageView).setImageBitmap(bmp)
        }

        (findCachedView(R.id.btn_close) as Button).setOnClickListener {
            finish()
        }

        selectedTaskIdLocal = PrefsStore.getString2("SHARED_SELECTED_TASK_ID","")
        val modelTask = AppTools.getSelectedTask(selectedTaskIdLocal)
        

        // When no task is found, the delete button keeps the visibility set in the layout.
        if(modelTask != null){
            if(modelTask["taskStatus"].toString() == "done"){
                (findCachedView(R.id.btn_delete) as Button?)!!.visibility = View.GONE
            }else{
                val visibilityDelete= intent.getBooleanExtra("isDeleteAble",false)
                if(visibilityDelete){
                    (findCachedView(R.id.btn_delete) as Button?)!!.visibility = View.VISIBLE
                }else{
                    (findCachedView(R.id.btn_delete) as Button?)!!.visibility = View.GONE
                }
            }
        }


        (findCachedView(R.id.btn_delete) as Button).setOnClickListener {
            intent.putExtra("EXTRA_IS_DELETE", true)
            intent.putExtra("componentFrom",intent.getStringExtra("componentFrom"))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    fun loadStatusBarColor(){
        val organizationDataString = PrefsStore.getString2("SHARED_ORGANIZATION_DATA","")
        val organizationJsonObject = JSONObject(organizationDataString.ifEmpty { "{}" })
        val dbController = ControllerDb
        // The database value takes priority, and an empty value there leaves the color unchanged;
        // the preferences JSON is read only when the database has no status_bar_colour key.
        if(dbController.containsItemOrganization("status_bar_colour")){
            val statusBarColorStr = dbController.readItemOrganization("status_bar_colour").toString()
            if(statusBarColorStr.isNotEmpty())
                applyStatusBarColor(this, statusBarColorStr)
        } else {
            if(organizationJsonObject.has("status_bar_colour")){
                organizationJsonObject.getString("status_bar_colour")?.let { applyStatusBarColor(this, it) }
            }
        }
    }

    fun applyStatusBarColor(activity: Activity, statusBarColor: String){
        // window.statusBarColor exists from API 21 on; Color.parseColor accepts strings such as
        // "#RRGGBB" and throws on unrecognized text.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }

}
