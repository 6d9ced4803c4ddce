/*
 * Runs EssWidgetRefresher against a local EssPortalStub HTTP server on the port given by the
 * ess.baseUrl system property. Each test rewrites a temporary properties file that the server
 * reads on every request. The WebView CookieManager carries the session cookie, so changing or
 * removing it exercises the sign-out paths. refresh runs EssWidgetRefresher.refresh on the test
 * thread and then reads the stored State. The first test also covers the refreshes started by
 * widget placement and by the plug-in's refreshWidgets.
 */
package com.velnetra.ess;

import static com.velnetra.ess.EssWidgetPluginTest.place;
import static com.velnetra.ess.EssWidgetPluginTest.send;
import static com.velnetra.ess.EssWidgetPluginTest.text;
import static com.velnetra.ess.EssWidgetPluginTest.waitingForRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The refresh against the ESS portal stand-in, which the pom's ess.baseUrl points at. */
@RunWith(RobolectricTestRunner.class)
public class EssWidgetRefresherTest {
    /**
     * This is read when the class loads. If ess.baseUrl is unset, URI.create fails in startPortal.
     */
    private static final String PORTAL = System.getProperty("ess.baseUrl");
    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    /**
     * Produces a two-digit day, a short English month and a four-digit year, the text the stub
     * passes through as holidayDate.
     */
    private static final DateTimeFormatter HOLIDAY_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static Path data;
    private static EssPortalStub portal;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Today is taken in the same zone the stub uses, so this key matches the day the stub looks
     * up.
     */
    private final String today = "attendance." + LocalDate.now(IST) + "=";

    @BeforeClass
    public static void startPortal() throws Exception {
        data = Files.createTempFile("portal", ".properties");
        // The stub answers only requests whose Cookie header contains this exact name=value pair,
        // and every other request gets 401.
        portal = EssPortalStub.start(URI.create(PORTAL).getPort(), data, "ESSSESSION=s3cret");
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Before
    public void signIn() {
        // Each test starts signed in, because one test replaces this cookie and another removes
        // all cookies.
        CookieManager.getInstance().setCookie(PORTAL, "ESSSESSION=s3cret");
    }

    private static void portalData(String... lines) throws Exception {
        // The stub reads the file again on each request, so the new content applies to the next
        // refresh without a restart.
        Files.write(data, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static String holiday(String name, LocalDate day, String status) {
        // Builds a holiday.<name> entry. The stub sorts the keys and splits each value on "|".
        return "holiday." + name + "=" + name + "|" + day.format(HOLIDAY_DATE) + "|" + status;
    }

    private EssWidgetStore.State refresh() {
        // The refresh runs on this thread, so its result can be read straight away without joining
        // threads.
        EssWidgetRefresher.refresh(context);
        return EssWidgetStore.read(context);
    }

    @Test
    public void systemUpdatesAndRefreshWidgetsDrawThePortalsData() throws Exception {
        portalData(today + "09:00,17:30", "shift=09:00,18:00");
        int attendance = place(EssWidgetProvider.class, R.layout.ess_attendance_widget);
        int summary = place(EssSummaryWidgetProvider.class, R.layout.ess_summary_widget);
        int holidays = place(EssHolidayWidgetProvider.class, R.layout.ess_holiday_widget);
        // These values come from the refresh that placing started and that place joined.
        assertEquals("Done", text(attendance, R.id.widgetStatusDot));
        assertEquals("Worked 08:30", text(attendance, R.id.widgetSubtitle));

        // An in time of 00:00 with no out time is a running shift, so only the hh:mm shape of the
        // total is checked. With no shift entry the stub answers 404, which shows as "Shift: --".
        portalData(today + "00:00,", holiday("Later", LocalDate.now(IST).plusMonths(1), "ACTIVE"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refresh that refreshWidgets starts is joined before the widgets are read.
        waitingForRefresh(() -> send(activity, "refreshWidgets", "{}"));
        assertEquals("Live", text(attendance, R.id.widgetStatusDot));
        assertTrue(text(summary, R.id.widgetTotalHours).matches("\\d\\d:\\d\\d"));
        assertEquals("Shift: --", text(summary, R.id.widgetShiftTime));
        assertEquals(LocalDate.now(IST).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), text(holidays, R.id.widgetTitle));
        assertEquals("No holidays this month", text(holidays, R.id.widgetSubtitle));
    }

    @Test
    public void statusPrecedenceIsHolidayThenNoAttendanceThenCompletedThenClockedIn() throws Exception {
        // The holiday date is formatted in the device's default zone, while the attendance key
        // uses the portal's zone.
        String deviceToday = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());
        // An active holiday today, given in lowercase, outranks a completed day.
        portalData(today + "09:00,17:30", "holiday.1=Founders|" + deviceToday + "|active");
        assertEquals("holiday", refresh().status);

        // An INACTIVE holiday is ignored, so the full day reads completed. Times are shown in
        // 12-hour form: 17:30 as 05:30 PM, and a 09:00 to 18:30 shift as 09:00 AM - 06:30 PM.
        portalData(today + "09:00,17:30", "holiday.1=Founders|" + deviceToday + "|INACTIVE", "shift=09:00,18:30");
        EssWidgetStore.State state = refresh();
        assertEquals("completed", state.status);
        assertEquals("Worked 08:30", state.subtitle);
        assertEquals("Out: 05:30 PM", state.clockOut);
        assertEquals("Shift: 09:00 AM - 06:30 PM", state.shiftTime);

        // An in time with no out time gives clock_out.
        portalData(today + "09:00,");
        state = refresh();
        assertEquals("clock_out", state.status);
        assertEquals("In 09:00 AM", state.subtitle);

        // Attendance only on another day counts as none today, so the state is clock_in with
        // action clock-in.
        portalData("attendance.2001-01-01=09:00,17:00");
        state = refresh();
        assertEquals("clock_in", state.status);
        assertEquals("clock-in", state.action);
    }

    @Test
    public void only401And403SignOutWhileOtherErrorsKeepTheDataMarkedStale() throws Exception {
        // A forced 500 from the stub keeps the stored snapshot and marks it stale.
        portalData(today + "09:00,17:30", "reply.status=500");
        EssWidgetStore.write(context, "completed", "Shift Completed", "Worked 08:30", "dashboard", "i", "o", "08:30", "s");
        EssWidgetStore.State state = refresh();
        assertEquals("completed", state.status);
        assertEquals("Worked 08:30 (not current)", state.subtitle);

        // A 403 signs out just as a 401 does.
        portalData(today + "09:00,17:30", "reply.status=403");
        assertEquals("no_session", refresh().status);

        portalData(today + "09:00,17:30");
        // Once the forced status is gone, the next refresh brings completed back from the portal.
        assertEquals("completed", refresh().status);
        // A cookie with another value gets 401 from the stub, which signs out.
        CookieManager.getInstance().setCookie(PORTAL, "ESSSESSION=expired");
        assertEquals("no_session", refresh().status);

        // With no cookie at all, the refresh also signs out, even over a fresh write.
        CookieManager.getInstance().removeAllCookies(null);
        EssWidgetStore.write(context, "completed", "Shift Completed", "Worked 08:30", "dashboard", "i", "o", "08:30", "s");
        assertEquals("no_session", refresh().status);
    }

    @Test
    public void holidayCalendarShowsTheNextHolidayAndCountsPastOnes() throws Exception {
        LocalDate day = LocalDate.now(IST);
        String month = " " + day.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH));
        // Of the three entries, only the active one dated today counts: the inactive one is
        // dropped and the other falls in next month.
        portalData(holiday("Later", day.plusMonths(1), "ACTIVE"), holiday("Off", day, "INACTIVE"), holiday("Today", day, "ACTIVE"));
        EssWidgetStore.State state = refresh();
        assertEquals("Next: Today - " + day.getDayOfMonth() + month, state.nextHoliday);
        assertEquals(String.valueOf(day.getDayOfMonth()), state.holidayDays);

        // With only a next-month holiday, the day list is empty and the subtitle gives the
        // no-holidays text.
        portalData(holiday("Later", day.plusMonths(1), "ACTIVE"));
        assertEquals("No holidays this month", refresh().nextHoliday);
        assertEquals("", EssWidgetStore.read(context).holidayDays);

        // Past holidays need a day of this month before today.
        Assume.assumeTrue(day.getDayOfMonth() > 1);
        LocalDate yesterday = day.minusDays(1);
        // A is today and B yesterday, so A is next. The day list follows the order the stub
        // returns (key A, then key B), not day order, e.g. "15,14".
        portalData(holiday("A", day, "ACTIVE"), holiday("B", yesterday, "ACTIVE"));
        state = refresh();
        assertEquals("Next: A - " + day.getDayOfMonth() + month, state.nextHoliday);
        assertEquals(day.getDayOfMonth() + "," + yesterday.getDayOfMonth(), state.holidayDays);

        // With only past holidays there is no next one, so the subtitle counts the entries, and
        // two on the same day give "2 holidays this month".
        portalData(holiday("A", yesterday, "ACTIVE"), holiday("Z", yesterday, "ACTIVE"));
        assertEquals("2 holidays this month", refresh().nextHoliday);
    }
}
