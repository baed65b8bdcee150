package net.gartanix.locca;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class OffWidget extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Connects the widget icon to OffActivity. All widget instances share the same pending intent.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.off_widget);

        // Construct a pending intent that will launch OffActivity
        Intent intent = new Intent(context, OffActivity.class);
        // Request code 324 and the same intent give every update the same pending intent. Flags of
        // 0 mean no mutability flag is given.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 324, intent, 0);

        // Assign the pending intent to the widget icon
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
