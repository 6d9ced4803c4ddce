/*
 * Robolectric tests of the EssWidget plug-in as the web app reaches it. send posts a JSON message
 * to the bridge's androidBridge interface and returns the JavaScript reply. Widgets are placed
 * through a shadow AppWidgetManager, so the text they draw can be read back. Each test follows one
 * plug-in call end to end, into EssWidgetStore and the widget views, the launch intent's action or
 * the window's bar colours. Refreshes started by onUpdate are joined by waitingForRefresh, so they
 * cannot redraw after an assertion, and the static helpers are reused by the provider and
 * refresher tests.
 */
package com.velnetra.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EssWidgetPluginTest {
    /**
     * The store written through this context is the one the activity's plug-in reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends a call as the web app's native-bridge.js does and gives the reply the web app gets. */
    static String send(MainActivity activity, String method, String options) throws InterruptedException {
        Bridge bridge = activity.getBridge();
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // options is spliced in raw, so it must itself be a JSON object such as "{}".
        handler.postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"EssWidget\",\"methodName\":\"" + method + "\",\"options\":" + options + "}"
        );
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on the bridge behind the posted call, so by the time the latch
        // opens the call has been handled.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The reply is evaluated in the WebView through the main looper, so the looper is idled
        // before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String reply = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Using the reply as the failure message shows any error the plug-in sent back.
        assertTrue(reply, reply.contains("\"success\":true"));
        return reply;
    }

    /**
     * Runs the step, then waits for the background refreshes it started to end: refreshAsync's
     * threads carry the JVM's default names, which Android's own threads do not.
     */
    static <T> T waitingForRefresh(Callable<T> step) throws Exception {
        // Threads are snapshotted first, so only those started by the step are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        T result = step.call();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new default-named thread gets up to 20 s. If a join times out, the test carries
            // on with that refresh still running.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20000);
        }
        return result;
    }

    /** Places a widget as the launcher does; its onUpdate starts a refresh, which is let finish. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        return waitingForRefresh(() -> shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(provider, layout));
    }

    /**
     * On a device, AppWidgetManager's calls reach the system one at a time. Robolectric's manager
     * is not safe across threads, so here (robolectric.properties) a refresh's redraw waits until
     * the widget being placed has been drawn.
     */
    @Implements(AppWidgetManager.class)
    public static class SerialAppWidgetManager extends ShadowAppWidgetManager {
        @Override
        public int createWidget(Class<? extends AppWidgetProvider> provider, int layout) {
            // All three overrides lock the same class object. A refresh thread's updateAppWidget
            // or getAppWidgetIds therefore cannot interleave with a createWidget on the test
            // thread.
            synchronized (SerialAppWidgetManager.class) {
                return super.createWidget(provider, layout);
            }
        }

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            synchronized (SerialAppWidgetManager.class) {
                super.updateAppWidget(appWidgetId, views);
            }
        }

        @Implementation
        @Override
        protected int[] getAppWidgetIds(ComponentName provider) {
            synchronized (SerialAppWidgetManager.class) {
                return super.getAppWidgetIds(provider);
            }
        }
    }

    static String text(int widgetId, int viewId) {
        View root = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        // Reads the view as last drawn for that widget. A viewId that is not a TextView throws
        // ClassCastException.
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup runs the activity through create, start and resume, so the bridge and its plug-ins
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void updateAttendanceStateStoresTheStateAndRedrawsEveryWidget() throws Exception {
        // Both widgets exist before the plug-in call, so its redraw has ids to reach.
        int attendance = place(EssWidgetProvider.class, R.layout.ess_attendance_widget);
        int summary = place(EssSummaryWidgetProvider.class, R.layout.ess_summary_widget);
        MainActivity activity = start(null).get();
        assertNotNull(activity.getBridge().getPlugin("EssWidget"));

        // Status clock_out is drawn as "Live", and the summary widget shows totalHours as given.
        send(activity, "updateAttendanceState", "{\"status\":\"clock_out\",\"title\":\"Clocked In\",\"subtitle\":\"In 09:05 AM\","
            + "\"action\":\"clock-out\",\"clockIn\":\"In: 09:05 AM\",\"clockOut\":\"Out: --\",\"totalHours\":\"02:10\",\"shiftTime\":\"Shift: --\"}");
        assertEquals("In 09:05 AM", text(attendance, R.id.widgetSubtitle));
        assertEquals("Live", text(attendance, R.id.widgetStatusDot));
        assertEquals("02:10", text(summary, R.id.widgetTotalHours));

        // Missing fields take the signed-out values.
        send(activity, "updateAttendanceState", "{\"status\":\"completed\",\"action\":\"dashboard\"}");
        // The omitted title and subtitle read back as State's defaults, so the earlier values did
        // not survive this second update.
        assertEquals("Open ESS to continue", text(attendance, R.id.widgetSubtitle));
        assertEquals("--", text(summary, R.id.widgetClockIn));
        assertEquals("Sign in", EssWidgetStore.read(context).title);
    }

    @Test
    public void clearSessionShowsTheSignedOutStateAndAnnouncementsDoNothing() throws Exception {
        int attendance = place(EssWidgetProvider.class, R.layout.ess_attendance_widget);
        int holiday = place(EssHolidayWidgetProvider.class, R.layout.ess_holiday_widget);
        MainActivity activity = start(null).get();
        // The store is written directly, so the announcement and clearSession calls act on known
        // content.
        EssWidgetStore.write(context, "completed", "Shift Completed", "Worked 08:00", "dashboard", "a", "b", "08:00", "c");
        EssWidgetStore.writeHolidayCalendar(context, "December 2026", "Next: Christmas - 25 Dec", "25");

        // An empty announcement update must leave the attendance snapshot as it was.
        send(activity, "updateAnnouncementState", "{}");
        assertEquals("Worked 08:00", EssWidgetStore.read(context).subtitle);

        send(activity, "clearSession", "{}");
        // After clearSession both widgets are redrawn from defaults: the attendance one with the
        // no_session labels and the holiday one with the empty calendar.
        assertEquals("Account", text(attendance, R.id.widgetStatusDot));
        assertEquals("Sign in", text(attendance, R.id.widgetAction));
        assertEquals("Holidays", text(holiday, R.id.widgetTitle));
        assertEquals("Days: --", text(holiday, R.id.widgetHolidayDays));
    }

    @Test
    public void consumePendingActionGivesTheTappedActionOnce() throws Exception {
        ActivityController<MainActivity> controller = start(EssWidgetStore.buildLaunchIntent(context, "clock-in"));
        // The starting intent's action is returned by the first call and gives an empty data
        // object on the second, so the action is taken only once.
        assertTrue(send(controller.get(), "consumePendingAction", "{}").contains("\"data\":{\"action\":\"clock-in\"}"));
        assertTrue(send(controller.get(), "consumePendingAction", "{}").contains("\"data\":{}"));

        // A tap while the app runs brings it back with a new intent.
        controller.newIntent(EssWidgetStore.buildLaunchIntent(context, "clock-out"));
        // onNewIntent makes the new intent the activity's intent, so clock-out is returned even
        // though clock-in was already consumed.
        assertTrue(send(controller.get(), "consumePendingAction", "{}").contains("\"data\":{\"action\":\"clock-out\"}"));
    }

    @Test
    public void theExtraWinsOverTheDataUrisAction() throws Exception {
        Intent both = EssWidgetStore.buildLaunchIntent(context, "login").setData(Uri.parse("ess://open?action=dashboard"));
        assertTrue(send(start(both).get(), "consumePendingAction", "{}").contains("{\"action\":\"login\"}"));

        Intent dataOnly = new Intent(context, MainActivity.class).setData(Uri.parse("ess://open?action=dashboard"));
        // Without the extra, the URI's action query parameter is used instead.
        assertTrue(send(start(dataOnly).get(), "consumePendingAction", "{}").contains("{\"action\":\"dashboard\"}"));

        // With neither the extra nor the URI, the data object is empty.
        assertTrue(send(start(new Intent(context, MainActivity.class)).get(), "consumePendingAction", "{}").contains("\"data\":{}"));
    }

    @Test
    public void setSystemBarsModeAppliesLightAndDarkBars() throws Exception {
        MainActivity activity = start(null).get();
        View decor = activity.getWindow().getDecorView();
        int lightIcons = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

        // modal is one of the dark modes, so the bars turn dark and both light-icon flags are
        // cleared.
        send(activity, "setSystemBarsMode", "{\"mode\":\"modal\",\"reason\":\"dialog\"}");
        assertEquals(Color.rgb(17, 24, 39), activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & lightIcons);

        // An unknown mode becomes "default", a light one.
        send(activity, "setSystemBarsMode", "{\"mode\":\"neon\",\"reason\":\"test\"}");
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        assertEquals(lightIcons, decor.getSystemUiVisibility() & lightIcons);
        // The logged mode is the mapped one, so the plug-in passed "default", not "neon", to
        // setSystemBarsMode.
        assertTrue(ShadowLog.getLogsForTag("ESS_SYSTEM_BARS").stream()
            .anyMatch(log -> log.msg.equals("activity mode=default reason=test")));
    }
}
