/*
 * Draws each placed holiday widget from the holiday calendar in EssWidgetStore: the month label as
 * title, the next holiday as subtitle and the day list below them. A tap anywhere on the widget
 * opens MainActivity with the dashboard action. Each system update first starts a background
 * refresh, unless EssWidgetProvider reports a render in progress, and then draws from whatever is
 * stored at that moment.
 */
package com.velnetra.ess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class EssHolidayWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // As in EssSummaryWidgetProvider, a render from renderAllWidgets starts no refresh.
        if (!EssWidgetProvider.isRenderingFromRefresh()) {
            EssWidgetRefresher.refreshAsync(context);
        }

        // This snapshot may be older than the refresh started just above. The views show what is
        // stored now.
        EssWidgetStore.State state = EssWidgetStore.read(context);
        // The "holiday-" prefix keeps this request code apart from the other widgets' ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            "holiday-dashboard".hashCode(),
            EssWidgetStore.buildLaunchIntent(context, "dashboard"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // All ids share this one snapshot and PendingIntent. An empty appWidgetIds array draws
        // nothing.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ess_holiday_widget);
            views.setTextViewText(R.id.widgetTitle, state.holidayMonth);
            views.setTextViewText(R.id.widgetSubtitle, state.nextHoliday);
            // The days are stored comma-separated, e.g. "14,26".
            views.setTextViewText(
                R.id.widgetHolidayDays,
                state.holidayDays.isEmpty() ? "Days: --" : "Days: " + state.holidayDays.replace(",", ", ")
            );
            views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
