/*
 * Draws the summary home-screen widget from the attendance state saved in EssWidgetStore. The
 * widget shows hours worked, clock-in and clock-out times, the shift window, and an action pill
 * coloured by status. When the system asks for an update, it first starts a background refresh. A
 * render started by EssWidgetProvider.renderAllWidgets skips that step, because that render is
 * itself how a refresh ends.
 */
package com.velnetra.ess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class EssSummaryWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The flag is true only while renderAllWidgets runs. Without this check, each render from
        // a finished refresh would start another refresh, in a loop.
        if (!EssWidgetProvider.isRenderingFromRefresh()) {
            EssWidgetRefresher.refreshAsync(context);
        }

        for (int appWidgetId : appWidgetIds) {
            EssWidgetStore.State state = EssWidgetStore.read(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ess_summary_widget);
            // The "summary-" prefix gives this widget a different request code from the attendance
            // widget for the same action. FLAG_UPDATE_CURRENT then replaces the extras of an
            // existing matching intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                ("summary-" + state.action).hashCode(),
                EssWidgetStore.buildLaunchIntent(context, state.action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            views.setImageViewResource(R.id.widgetLogo, R.drawable.velnetra_widget_logo);
            views.setTextViewText(R.id.widgetTitle, "Today Summary");
            views.setTextViewText(R.id.widgetTotalHours, state.totalHours);
            views.setTextViewText(R.id.widgetClockIn, state.clockIn);
            views.setTextViewText(R.id.widgetClockOut, state.clockOut);
            views.setTextViewText(R.id.widgetShiftTime, state.shiftTime);
            views.setTextViewText(R.id.widgetAction, EssWidgetProvider.getActionLabel(state));
            views.setImageViewResource(R.id.widgetActionIcon, EssWidgetProvider.getActionIcon(state));

            int actionColor = EssWidgetProvider.getActionColor(state.status);
            views.setInt(R.id.widgetAction, "setTextColor", actionColor);
            views.setInt(R.id.widgetAction, "setBackgroundResource", EssWidgetProvider.getPillBackground(state.status));
            views.setInt(R.id.widgetActionIcon, "setBackgroundResource", EssWidgetProvider.getActionBackground(state.status));

            // All four views share one launch intent, so a tap anywhere on the widget opens the
            // app with the current action.
            views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);
            views.setOnClickPendingIntent(R.id.widgetActionPanel, pendingIntent);
            views.setOnClickPendingIntent(R.id.widgetAction, pendingIntent);
            views.setOnClickPendingIntent(R.id.widgetActionIcon, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
