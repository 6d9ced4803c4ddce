/*
 * Robolectric tests of how the attendance, summary and holiday widgets draw EssWidgetStore's state
 * and what a tap opens, plus a table test of EssWidgetProvider's status and action helpers.
 * Widgets are placed with EssWidgetPluginTest.place. The store is then written directly and
 * renderAllWidgets redraws the widgets, so text reads the new values. A tap is performed on the
 * drawn view, and the activity intent it starts is checked for MainActivity and the action extra.
 */
package com.velnetra.ess;

import static com.velnetra.ess.EssWidgetPluginTest.place;
import static com.velnetra.ess.EssWidgetPluginTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EssWidgetProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Taps the widget's view and gives the intent of the activity it opens. */
    private Intent tap(int widgetId, int viewId) {
        // performClick fires the PendingIntent set on that view. Robolectric records the started
        // activity rather than running it.
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(viewId).performClick();
        // getNextStartedActivity takes the intent off the recorded queue, so each tap's intent is
        // read once. It returns null if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertOpensApp(Intent intent, String action) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The literal repeats EssWidgetStore.EXTRA_WIDGET_ACTION, so this checks the exact name
        // the app reads.
        assertEquals(action, intent.getStringExtra("com.velnetra.ess.EXTRA_WIDGET_ACTION"));
    }

    @Test
    public void attendanceAndSummaryWidgetsDrawTheStoredStateAndOpenTheAppWithItsAction() throws Exception {
        int attendance = place(EssWidgetProvider.class, R.layout.ess_attendance_widget);
        int summary = place(EssSummaryWidgetProvider.class, R.layout.ess_summary_widget);
        // The write comes after placing, because placing runs a refresh that writes the store.
        // Written earlier, these values could be overwritten.
        EssWidgetStore.write(context, "clock_in", "Ready to clock in", "Open ESS to start your shift", "clock-in",
            "In: --", "Out: --", "--", "Shift: 09:00 AM - 06:00 PM");
        EssWidgetProvider.renderAllWidgets(context);

        assertEquals("Ready", text(attendance, R.id.widgetStatusDot));
        assertEquals("Open ESS to start your shift", text(attendance, R.id.widgetSubtitle));
        assertEquals("Clock In", text(attendance, R.id.widgetAction));
        TextView action = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(attendance).findViewById(R.id.widgetAction);
        // Blue is the clock_in colour, as in the statusAndActionRules table.
        assertEquals(Color.rgb(37, 99, 235), action.getCurrentTextColor());
        assertOpensApp(tap(attendance, R.id.widgetRoot), "clock-in");

        assertEquals("Today Summary", text(summary, R.id.widgetTitle));
        assertEquals("--", text(summary, R.id.widgetTotalHours));
        assertEquals("Out: --", text(summary, R.id.widgetClockOut));
        assertEquals("Shift: 09:00 AM - 06:00 PM", text(summary, R.id.widgetShiftTime));
        assertEquals("Clock In", text(summary, R.id.widgetAction));
        // On the summary widget the action icon is tapped, not the root.
        assertOpensApp(tap(summary, R.id.widgetActionIcon), "clock-in");
    }

    @Test
    public void holidayWidgetDrawsTheCalendarAndOpensTheDashboard() throws Exception {
        int holiday = place(EssHolidayWidgetProvider.class, R.layout.ess_holiday_widget);
        EssWidgetStore.writeHolidayCalendar(context, "December 2026", "Next: Christmas - 25 Dec", "4,25");
        EssWidgetProvider.renderAllWidgets(context);

        assertEquals("December 2026", text(holiday, R.id.widgetTitle));
        assertEquals("Next: Christmas - 25 Dec", text(holiday, R.id.widgetSubtitle));
        // The stored "4,25" is shown with a space after each comma.
        assertEquals("Days: 4, 25", text(holiday, R.id.widgetHolidayDays));
        assertOpensApp(tap(holiday, R.id.widgetRoot), "dashboard");
    }

    @Test
    public void statusAndActionRules() {
        // status, action -> status label, action label, colour, pill, action background, icon
        Object[][] rows = {
            {"completed", "dashboard", "Done", "Open ESS", Color.rgb(22, 101, 52),
                R.drawable.ess_widget_pill_green, R.drawable.ess_widget_action_green, R.drawable.ess_widget_icon_check},
            {"clock_out", "clock-out", "Live", "Clock Out", Color.rgb(220, 38, 38),
                R.drawable.ess_widget_pill_red, R.drawable.ess_widget_action_red, R.drawable.ess_widget_icon_clock_out},
            {"holiday", "dashboard", "Holiday", "Open ESS", Color.rgb(180, 83, 9),
                R.drawable.ess_widget_pill_amber, R.drawable.ess_widget_action_amber, R.drawable.ess_widget_icon_open},
            {"clock_in", "clock-in", "Ready", "Clock In", Color.rgb(37, 99, 235),
                R.drawable.ess_widget_pill_blue, R.drawable.ess_widget_action_blue, R.drawable.ess_widget_icon_clock_in},
            {"no_session", "login", "Account", "Sign in", Color.rgb(37, 99, 235),
                R.drawable.ess_widget_pill_blue, R.drawable.ess_widget_action_blue, R.drawable.ess_widget_icon_open},
            // A status key in the action's style falls to the defaults, and the action decides the icon.
            {"clock-out", "clock_out", "Ready", "Open ESS", Color.rgb(37, 99, 235),
                R.drawable.ess_widget_pill_blue, R.drawable.ess_widget_action_blue, R.drawable.ess_widget_icon_open},
            {"completed", "clock-in", "Done", "Clock In", Color.rgb(22, 101, 52),
                R.drawable.ess_widget_pill_green, R.drawable.ess_widget_action_green, R.drawable.ess_widget_icon_clock_in},
        };
        // Each row goes through the store, so getActionLabel and getActionIcon see the action in a
        // State, while the colour and background helpers take only the status string.
        for (Object[] row : rows) {
            String status = (String) row[0];
            EssWidgetStore.write(context, status, "t", "s", (String) row[1], "i", "o", "h", "f");
            EssWidgetStore.State state = EssWidgetStore.read(context);
            // where names the row in a failure message, e.g. "clock-out/clock_out".
            String where = status + "/" + row[1];
            // The last two rows show the split: the status alone picks the status label, colour,
            // pill and action background, and the action picks the action label and icon, so
            // completed with clock-in is green yet says Clock In.
            assertEquals(where, row[2], EssWidgetProvider.getStatusLabel(status));
            assertEquals(where, row[3], EssWidgetProvider.getActionLabel(state));
            assertEquals(where, row[4], EssWidgetProvider.getActionColor(status));
            assertEquals(where, row[5], EssWidgetProvider.getPillBackground(status));
            assertEquals(where, row[6], EssWidgetProvider.getActionBackground(status));
            assertEquals(where, row[7], EssWidgetProvider.getActionIcon(state));
        }
    }
}
