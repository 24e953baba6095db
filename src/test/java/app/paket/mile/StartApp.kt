/*
 * Starts the launcher activity, then loops: it idles the main looper, grants each new permission
 * request, and launches the next activity started by any opened activity or by the application.
 * The loop ends when nothing more was started or an intent has no component. It then takes the
 * newest activity that is not finishing, prints its visible texts and clickable leaf views, lays
 * out its root at 480 × 800 and writes the drawing as a PNG.
 */
package app.paket.mile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.api.ApiRequester
import app.backend.Backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app in Robolectric as a person starts it, against the
 * backend stand-in. Left out of the normal test run; run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the screen it reaches and draws it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesPresent::class, PlayServicesPresent.Installer::class])
class StartApp {

    @Test
    fun start() {
        val backend = Backend.start(0)
        ApiRequester.baseUrl = backend.url()
        val app = RuntimeEnvironment.getApplication()
        // A device has an Android id; Robolectric's settings leave it unset.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        // Finds this package's activity in the launcher category, the same one a home screen would
        // open.
        val launcher = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)!!.activityInfo
        val opened = mutableListOf(launch(Intent(Intent.ACTION_MAIN).setClassName(app, launcher.name)))
        // A request already answered is still returned by lastRequestedPermission, so add()
        // returning false keeps it from being answered twice.
        val answered = mutableSetOf<Any>()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The user accepts every permission a screen asks for.
            for (activity in opened) shadowOf(activity).lastRequestedPermission?.takeIf { answered.add(it) }?.let { asked ->
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                shadowOf(Looper.getMainLooper()).idle()
            }
            // nextStartedActivity removes the intent it returns; the opened activities are checked
            // in order and the application last.
            val next = (opened + app).firstNotNullOfOrNull { shadowOf(it).nextStartedActivity } ?: break
            println("Started: $next")
            // The system's permission dialog intent is skipped, since its answer is given directly
            // above.
            if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            // An intent with no component names no class to build, so the walk stops there.
            if (next.component == null) break
            opened += launch(next)
        }
        // Earlier activities may have finished after starting the next, so the last one still open
        // is the screen shown.
        val screen = opened.last { !it.isFinishing }
        println("Screen: ${screen.javaClass.name}")
        val root = screen.window.decorView
        visit(root) { v ->
            if (v is TextView && (v.text.isNotBlank() || v is EditText)) println("  text: \"${v.text}\"" + (if (v is EditText) " (field, hint \"${v.hint}\")" else ""))
            if (v.isClickable && v.isEnabled && v !is ViewGroup) println("  usable: ${v.javaClass.simpleName} ${name(v)}")
        }
        // Exact 480 × 800 measure specs give the tree a size before drawing; NATIVE graphics mode
        // makes the bitmap hold real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn to target/start-screen.png")
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes each activity through create, start and resume before its started intents
        // are read.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun name(v: View) = if (v.id == View.NO_ID) "" else "#" + v.resources.getResourceEntryName(v.id)

    private fun visit(v: View, action: (View) -> Unit) {
        // A hidden view and all its children are skipped.
        if (!v.isShown) return
        action(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i), action)
    }
}
