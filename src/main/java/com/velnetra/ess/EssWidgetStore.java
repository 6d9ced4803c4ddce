/*
 * Keeps the widgets' state in one private SharedPreferences file. write, markStale,
 * writeHolidayCalendar and clearSession change it, and State reads it back as a whole. The
 * attendance keys and the holiday keys are written by separate methods, so writing one group
 * leaves the other untouched, while clearSession wipes both. Every write uses apply, so a read in
 * the same process sees it at once while the disk write is queued.
 */
package com.velnetra.ess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The widgets' stored state: the attendance snapshot the plug-in or the refresher wrote last, and
 * the holiday calendar. With nothing stored, read gives the signed-out state.
 */
public final class EssWidgetStore {

    /**
     * The tests read this extra back by its literal string, so renaming it breaks them as well as
     * the app.
     */
    static final String EXTRA_WIDGET_ACTION = "com.velnetra.ess.EXTRA_WIDGET_ACTION";
    private static final String PREFS = "ess_widget_state";

    private EssWidgetStore() {}

    public static final class State {
        public final String status;
        public final String title;
        public final String subtitle;
        public final String action;
        public final String clockIn;
        public final String clockOut;
        public final String totalHours;
        public final String shiftTime;
        public final String holidayMonth;
        public final String nextHoliday;
        public final String holidayDays;

        /**
         * Every field is read once here, so a State is a fixed snapshot, and a key that is absent
         * yields the signed-out default written beside it.
         */
        private State(SharedPreferences prefs) {
            status = prefs.getString("status", "no_session");
            title = prefs.getString("title", "Sign in");
            // A stale snapshot says so until the next write.
            String storedSubtitle = prefs.getString("subtitle", "Open ESS to continue");
            // Only markStale sets stale, and write and clearSession reset it. After markStale, a
            // stored "Worked 08:30" reads as "Worked 08:30 (not current)".
            subtitle = prefs.getBoolean("stale", false) ? storedSubtitle + " (not current)" : storedSubtitle;
            action = prefs.getString("action", "login");
            clockIn = prefs.getString("clockIn", "--");
            clockOut = prefs.getString("clockOut", "--");
            totalHours = prefs.getString("totalHours", "--");
            shiftTime = prefs.getString("shiftTime", "--");
            holidayMonth = prefs.getString("holidayMonth", "Holidays");
            nextHoliday = prefs.getString("nextHoliday", "--");
            // The empty string, not "--", means no days, which EssHolidayWidgetProvider turns into
            // "Days: --".
            holidayDays = prefs.getString("holidayDays", "");
        }
    }

    /**
     * Writes the eight attendance keys together and resets stale. A null argument removes its key
     * under SharedPreferences rules, so State falls back to that key's default.
     */
    public static void write(
        Context context,
        String status,
        String title,
        String subtitle,
        String action,
        String clockIn,
        String clockOut,
        String totalHours,
        String shiftTime
    ) {
        prefs(context).edit()
            .putString("status", status)
            .putString("title", title)
            .putString("subtitle", subtitle)
            .putString("action", action)
            .putString("clockIn", clockIn)
            .putString("clockOut", clockOut)
            .putString("totalHours", totalHours)
            .putString("shiftTime", shiftTime)
            .putBoolean("stale", false)
            .apply();
    }

    /**
     * Clearing every key brings back the signed-out defaults of State, the holiday calendar
     * included.
     */
    public static void clearSession(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Only the flag changes. The stored subtitle stays, so State can append the marker to it.
     */
    public static void markStale(Context context) {
        prefs(context).edit().putBoolean("stale", true).apply();
    }

    /**
     * Leaves the attendance keys and the stale flag alone. days is comma-separated, e.g. "4,25".
     */
    public static void writeHolidayCalendar(Context context, String monthLabel, String nextHoliday, String days) {
        prefs(context).edit()
            .putString("holidayMonth", monthLabel)
            .putString("nextHoliday", nextHoliday)
            .putString("holidayDays", days)
            .apply();
    }

    /**
     * Each call builds a new State from the prefs as they are now.
     */
    public static State read(Context context) {
        return new State(prefs(context));
    }

    /**
     * Opens MainActivity, or brings it back, with the widget's action for consumePendingAction.
     */
    public static Intent buildLaunchIntent(Context context, String action) {
        // NEW_TASK lets a non-activity context, such as a widget's PendingIntent, start the
        // activity. SINGLE_TOP sends a tap on a running top activity to onNewIntent instead of
        // creating a second instance.
        return new Intent(context, MainActivity.class)
            .putExtra(EXTRA_WIDGET_ACTION, action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
