package com.alsara.hrvtrain.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.activities.StartActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;

/**
 * Implementation of App Widget functionality.
 */
public class HRVReminder extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Sets only the default resource text. onUpdate builds its own views and does not call
        // this.
        CharSequence widgetText = context.getString(R.string.appwidget_text);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.h_r_v_reminder);
        views.setTextViewText(R.id.appwidget_text, widgetText);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Same request code, flags and intent for every widget id, so all widgets share one
            // PendingIntent.
            Intent intent = new Intent(context, StartActivity.class);
            intent.setData(Uri.parse("https://fromWidget.com"));
            // This will provide 'tapping anywhere on the widget' UX
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.h_r_v_reminder);
            views.setOnClickPendingIntent(R.id.mainWidgetLayout, pendingIntent);

            int todayHrv = PreferencesHandler.getTodayHrvValue(context);
            String textToShow;
            // A negative stored value selects the prompt text and the warning icon. Any other
            // value is shown in milliseconds with the ok icon.
            if (todayHrv < 0) {
                textToShow = "\u00a1Mide tu HRV de hoy!";
            } else {
                textToShow = "Tu HRV de hoy: " + todayHrv + "ms";
            }
            views.setTextViewText(R.id.appwidget_text, textToShow);
            views.setImageViewResource(R.id.leftImageView, todayHrv < 0 ? R.drawable.ic_hrv_warning : R.drawable.ic_hrv_ok);
            // Replaces the widget's whole layout, so the click handler set above must be on these
            // same views.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
