package app.paket.mile.widget

import android.appwidget.AppWidgetManager
import app.paket.mile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen panic button opens the SOS screen. */
@RunWith(RobolectricTestRunner::class)
class PanicButtonWidgetTest {

    @Test
    fun tappingTheWidgetOpensPanicButtonActivity() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(PanicButtonWidget::class.java, R.layout.panic_button_widget)

        widgets.getViewFor(id).findViewById<android.view.View>(R.id.btnPanicButton).performClick()

        assertEquals(PanicButtonActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
