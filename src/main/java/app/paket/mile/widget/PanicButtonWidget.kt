/*
 * Wires the panic button of each placed home screen widget to open PanicButtonActivity. onUpdate
 * runs updateWidget for every widget id the system passes in, and updateWidget inflates the
 * layout, attaches the click intent and pushes the views to the widget.
 */
package app.paket.mile.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.paket.mile.R

class PanicButtonWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.panic_button_widget)
            // All widgets share request code 100 and the same intent, so they resolve to one
            // PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 or later.
            val pendingIntent = PendingIntent.getActivity(context,
                100,
                Intent(context, PanicButtonActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btnPanicButton, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
