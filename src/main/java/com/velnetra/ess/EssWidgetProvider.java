/*
 * Renders the attendance home-screen widget and holds the status and action mappings that the
 * summary widget also uses. renderAllWidgets redraws every placed instance of three widget
 * providers from the stored EssWidgetStore state by calling their onUpdate directly. A static flag
 * marks those calls so onUpdate does not start another network refresh. When the system asks for
 * an update, onUpdate draws the stored state at once and also starts EssWidgetRefresher, whose
 * result is later drawn through renderAllWidgets.
 */
package com.velnetra.ess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

public class EssWidgetProvider extends AppWidgetProvider {

    /**
     * True only inside renderAllWidgets. The try/finally resets it even if a provider throws, so
     * later system-driven updates still trigger a refresh.
     */
    private static boolean renderingFromRefresh = false;

    static boolean isRenderingFromRefresh() {
        return renderingFromRefresh;
    }

    /**
     * Does not draw anything itself; it starts a refresh, and the refresh renders all widgets when
     * it returns.
     */
    public static void updateAllWidgets(Context context) {
        EssWidgetRefresher.refreshAsync(context);
    }

    public static void renderAllWidgets(Context context) {
        renderingFromRefresh = true;
        try {
            // The new provider instances exist only to receive onUpdate, and each is called only
            // when that provider has widgets placed.
            updateProvider(context, EssWidgetProvider.class, new EssWidgetProvider());
            updateProvider(context, EssSummaryWidgetProvider.class, new EssSummaryWidgetProvider());
            updateProvider(context, EssHolidayWidgetProvider.class, new EssHolidayWidgetProvider());
        } finally {
            renderingFromRefresh = false;
        }
    }

    private static void updateProvider(Context context, Class<?> providerClass, AppWidgetProvider provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, providerClass);
        int[] ids = manager.getAppWidgetIds(component);

        // Skipping providers with no placed widgets means onUpdate never runs on an empty or null
        // id list.
        if (ids != null && ids.length > 0) {
            provider.onUpdate(context, manager, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (!isRenderingFromRefresh()) {
            EssWidgetRefresher.refreshAsync(context);
        }

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context));
        }
    }

    /**
     * Called once per widget id, so the store is read again for each placed widget.
     */
    private RemoteViews buildRemoteViews(Context context) {
        EssWidgetStore.State state = EssWidgetStore.read(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ess_attendance_widget);

        views.setImageViewResource(R.id.widgetLogo, R.drawable.velnetra_widget_logo);
        views.setTextViewText(R.id.widgetAction, getActionLabel(state));
        views.setTextViewText(R.id.widgetStatusDot, getStatusLabel(state.status));
        // The title is cleared; on this layout the status label and subtitle carry the text.
        views.setTextViewText(R.id.widgetTitle, "");
        views.setTextViewText(R.id.widgetSubtitle, state.subtitle);
        views.setImageViewResource(R.id.widgetActionIcon, getActionIcon(state));

        int actionColor = getActionColor(state.status);
        views.setInt(R.id.widgetAction, "setTextColor", actionColor);
        views.setInt(R.id.widgetStatusDot, "setTextColor", actionColor);
        views.setInt(R.id.widgetStatusDot, "setBackgroundResource", getPillBackground(state.status));
        views.setInt(R.id.widgetActionIcon, "setBackgroundResource", getActionBackground(state.status));

        // Using the action's hash as the request code gives each action its own PendingIntent. For
        // example, a clock-in launch does not overwrite the extras of a clock-out launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            state.action.hashCode(),
            EssWidgetStore.buildLaunchIntent(context, state.action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);
        views.setOnClickPendingIntent(R.id.widgetAction, pendingIntent);
        views.setOnClickPendingIntent(R.id.widgetActionIcon, pendingIntent);
        return views;
    }

    /**
     * Keyed on the stored action, not the status. Clock-in, clock-out and login get their own
     * labels; any other action, such as dashboard, reads Open ESS.
     */
    static String getActionLabel(EssWidgetStore.State state) {
        switch (state.action) {
            case "clock-in":
                return "Clock In";
            case "clock-out":
                return "Clock Out";
            case "login":
                return "Sign in";
            default:
                return "Open ESS";
        }
    }

    /**
     * Statuses use underscores, while actions use hyphens. The status clock_out is written while
     * the user is clocked in, which is why it shows as Live.
     */
    static String getStatusLabel(String status) {
        switch (status) {
            case "holiday":
                return "Holiday";
            case "clock_out":
                return "Live";
            case "completed":
                return "Done";
            case "no_session":
                return "Account";
            default:
                return "Ready";
        }
    }

    /**
     * Completed is green, clock_out red and holiday amber. Everything else, including clock_in and
     * no_session, is blue. Both background mappings below follow the same split.
     */
    static int getActionColor(String status) {
        switch (status) {
            case "completed":
                return Color.rgb(22, 101, 52);
            case "clock_out":
                return Color.rgb(220, 38, 38);
            case "holiday":
                return Color.rgb(180, 83, 9);
            default:
                return Color.rgb(37, 99, 235);
        }
    }

    static int getPillBackground(String status) {
        switch (status) {
            case "completed":
                return R.drawable.ess_widget_pill_green;
            case "clock_out":
                return R.drawable.ess_widget_pill_red;
            case "holiday":
                return R.drawable.ess_widget_pill_amber;
            default:
                return R.drawable.ess_widget_pill_blue;
        }
    }

    static int getActionBackground(String status) {
        switch (status) {
            case "completed":
                return R.drawable.ess_widget_action_green;
            case "clock_out":
                return R.drawable.ess_widget_action_red;
            case "holiday":
                return R.drawable.ess_widget_action_amber;
            default:
                return R.drawable.ess_widget_action_blue;
        }
    }

    /**
     * The action decides the icon first. For any other action, a completed status shows a check,
     * so a finished shift looks different from the sign-in or holiday states.
     */
    static int getActionIcon(EssWidgetStore.State state) {
        switch (state.action) {
            case "clock-in":
                return R.drawable.ess_widget_icon_clock_in;
            case "clock-out":
                return R.drawable.ess_widget_icon_clock_out;
            default:
                if ("completed".equals(state.status)) {
                    return R.drawable.ess_widget_icon_check;
                }
                return R.drawable.ess_widget_icon_open;
        }
    }
}
