/*
 * Fetches today's attendance, shift and holiday data from the ESS backend using the WebView's
 * session cookie, turns it into widget state, and redraws every widget. refresh calls the
 * working-hours endpoint first and, on success, also fetches shift and holiday data, each of which
 * may be absent. updateAttendance and updateHolidayCalendar write their results to EssWidgetStore
 * before renderAllWidgets draws them. Whether the cookie is missing, the session is rejected, the
 * server errors or parsing fails, refresh writes a matching store state and then renders. Clock
 * times and the holiday month are shown in India Standard Time.
 */
package com.velnetra.ess;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EssWidgetRefresher {

    // The ESS portal; the system property ess.baseUrl points it elsewhere, e.g. at the stand-in in stubs/.
    private static final String BASE_URL = System.getProperty("ess.baseUrl", "https://ess.portal.example");
    /**
     * Clock times, the holiday month and the start of day use this zone, so they do not follow the
     * device's zone.
     */
    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    private EssWidgetRefresher() {}

    /**
     * Runs refresh on a new plain thread because it does network I/O, and each call starts its own
     * thread. The application context is passed so the thread holds no Activity.
     */
    public static void refreshAsync(Context context) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> refresh(appContext)).start();
    }

    public static void refresh(Context context) {
        // flush writes the WebView's cookies to persistent storage before the cookie for the base
        // URL is read. That cookie string is then sent unchanged on every request.
        CookieManager.getInstance().flush();
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        // No cookie is treated as signed out: the store is reset to the sign-in state and no
        // request is made.
        if (cookie == null || cookie.trim().isEmpty()) {
            EssWidgetStore.clearSession(context);
            EssWidgetProvider.renderAllWidgets(context);
            return;
        }

        try {
            ApiResponse workingHours = get("/api/dashboard/workinghours", cookie);
            // 401 and 403 count as an expired session and clear it. Any other non-2xx code, such
            // as 500, keeps the previous data and only marks it stale.
            if (workingHours.status == 401 || workingHours.status == 403) {
                EssWidgetStore.clearSession(context);
                EssWidgetProvider.renderAllWidgets(context);
                return;
            }
            if (workingHours.status < 200 || workingHours.status >= 300) {
                EssWidgetStore.markStale(context);
                EssWidgetProvider.renderAllWidgets(context);
                return;
            }

            // Only working hours is required. Shift and holidays become null on any failure, so a
            // broken holiday endpoint still lets attendance update. A bad working-hours body
            // throws here and falls into the stale path.
            JSONObject today = new JSONObject(workingHours.body);
            JSONObject shift = optionalJson(get("/api/dashboard/shift", cookie));
            JSONObject holidays = optionalJson(get("/api/holidays", cookie));
            updateAttendance(context, today, shift, holidays);
            updateHolidayCalendar(context, holidays);
            EssWidgetProvider.renderAllWidgets(context);
        } catch (Exception ignored) {
            EssWidgetStore.markStale(context);
            EssWidgetProvider.renderAllWidgets(context);
        }
    }

    /**
     * Picks one of four states in priority order: holiday, no attendance yet, completed shift,
     * clocked in. A holiday wins even when an attendance record exists.
     */
    private static void updateAttendance(Context context, JSONObject today, JSONObject shift, JSONObject holidays) {
        String shiftTime = buildShiftTime(shift);
        if (isTodayHoliday(holidays)) {
            EssWidgetStore.write(
                context,
                "holiday",
                "Holiday",
                "Clock action is unavailable today",
                "dashboard",
                "In: --",
                "Out: --",
                "--",
                shiftTime
            );
            return;
        }

        if (!today.optBoolean("hasAttendance", false)) {
            EssWidgetStore.write(
                context,
                "clock_in",
                "Ready to clock in",
                "Open ESS to start your shift",
                "clock-in",
                "In: --",
                "Out: --",
                "--",
                shiftTime
            );
            return;
        }

        // Missing or unparseable times become null and are shown as "In: --".
        Date checkIn = parseDate(today.optString("checkInAt", ""));
        Date checkOut = parseDate(today.optString("checkOutAt", ""));
        String clockIn = checkIn == null ? "In: --" : "In: " + formatTime(checkIn);

        if (checkOut != null) {
            // checkIn can still be null here, in which case formatDuration yields "--".
            String totalHours = formatDuration(checkIn, checkOut);
            EssWidgetStore.write(
                context,
                "completed",
                "Shift Completed",
                "Worked " + totalHours,
                "dashboard",
                clockIn,
                "Out: " + formatTime(checkOut),
                totalHours,
                shiftTime
            );
            return;
        }

        // The running total counts from clock-in to now; for example, in at 09:15 and refreshed at
        // 13:40 gives 04:25. It only advances on the next refresh.
        String totalHours = checkIn == null ? "--" : formatDuration(checkIn, new Date());
        EssWidgetStore.write(
            context,
            "clock_out",
            "Clocked In",
            checkIn == null ? "Open ESS to continue" : "In " + formatTime(checkIn),
            "clock-out",
            clockIn,
            "Out: --",
            totalHours,
            shiftTime
        );
    }

    /**
     * Formats today as a two-digit day, short English month and year, then compares that text with
     * the trimmed holidayDate of ACTIVE rows. Dates written in any other format never match here.
     */
    private static boolean isTodayHoliday(JSONObject holidays) {
        if (holidays == null) return false;
        JSONArray rows = holidays.optJSONArray("holidays");
        if (rows == null) return false;
        String today = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !"ACTIVE".equalsIgnoreCase(row.optString("status"))) continue;
            if (today.equals(row.optString("holidayDate").trim())) return true;
        }
        return false;
    }

    /**
     * Builds three values for the holiday widget: the month title, a comma-separated list of this
     * month's active holiday days, and a next-holiday line.
     */
    private static void updateHolidayCalendar(Context context, JSONObject holidays) {
        Calendar now = Calendar.getInstance(IST);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        monthFormat.setTimeZone(IST);

        List<String> activeDays = new ArrayList<>();
        String nextHoliday = "No holidays this month";
        Date nextHolidayDate = null;
        int activeCount = 0;
        JSONArray rows = holidays == null ? null : holidays.optJSONArray("holidays");

        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || !"ACTIVE".equalsIgnoreCase(row.optString("status"))) continue;

                Date holidayDate = parseHolidayDate(row.optString("holidayDate"));
                if (holidayDate == null) continue;

                Calendar holidayCalendar = Calendar.getInstance(IST);
                holidayCalendar.setTime(holidayDate);
                // Year and month are compared in IST. Rows outside the current month are ignored
                // entirely, including for the next-holiday line.
                boolean sameMonth =
                    holidayCalendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && holidayCalendar.get(Calendar.MONTH) == now.get(Calendar.MONTH);
                if (!sameMonth) continue;

                int day = holidayCalendar.get(Calendar.DAY_OF_MONTH);
                activeDays.add(String.valueOf(day));
                activeCount++;

                // Past days of this month still count toward activeDays and activeCount. Only
                // today or later can become the next holiday, and the earliest such date wins.
                if (holidayDate.before(startOfToday())) continue;
                if (nextHolidayDate == null || holidayDate.before(nextHolidayDate)) {
                    nextHolidayDate = holidayDate;
                    nextHoliday = "Next: " + safe(row.optString("name"), "Holiday") + " - " + day + " " + holidayCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                }
            }
        }

        // When every holiday this month has already passed, the line falls back to a count; for
        // example, two past holidays give "2 holidays this month".
        if (nextHolidayDate == null && activeCount > 0) {
            nextHoliday = activeCount == 1 ? "1 holiday this month" : activeCount + " holidays this month";
        }

        // Days are joined in list order with no spaces, for example "3,17,26".
        EssWidgetStore.writeHolidayCalendar(context, monthFormat.format(now.getTime()), nextHoliday, join(activeDays));
    }

    /**
     * Missing shift data shows "Shift: --", and each end that cannot be parsed shows "--". For
     * example, 09:00 and 18:00 become "Shift: 09:00 AM - 06:00 PM".
     */
    private static String buildShiftTime(JSONObject shift) {
        if (shift == null) return "Shift: --";
        String startTime = formatShiftTime(shift.optString("startTime"));
        String endTime = formatShiftTime(shift.optString("endTime"));
        return "Shift: " + startTime + " - " + endTime;
    }

    /**
     * Sends the session cookie and asks for JSON, with 10-second connect and read timeouts. The
     * connection is disconnected whether or not reading succeeds.
     */
    private static ApiResponse get(String path, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SRS-ESS-Android-Widget");

        try {
            int status = connection.getResponseCode();
            // Reading 4xx and 5xx bodies from the error stream lets the call return the status
            // instead of throwing. A null error stream becomes an empty body in read.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = read(stream);
            return new ApiResponse(status, body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any non-2xx status, blank body or JSON parse failure yields null, which callers treat as no
     * data.
     */
    private static JSONObject optionalJson(ApiResponse response) {
        try {
            if (response.status < 200 || response.status >= 300 || response.body == null || response.body.trim().isEmpty()) {
                return null;
            }
            return new JSONObject(response.body);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lines are joined without their line breaks, which leaves valid JSON parsing unchanged.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Tries ISO UTC with milliseconds, then without, then a plain timestamp read as IST. The
     * literal text "null" counts as missing.
     */
    private static Date parseDate(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) return null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.parse(value);
        } catch (Exception ignored) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                return formatter.parse(value);
            } catch (Exception ignoredAgain) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    formatter.setTimeZone(IST);
                    return formatter.parse(value);
                } catch (Exception ignoredOnceMore) {
                    return null;
                }
            }
        }
    }

    /**
     * Reads holiday dates as dd MMM yyyy in IST first, then falls back to parseDate's timestamp
     * formats.
     */
    private static Date parseHolidayDate(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) return null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            formatter.setTimeZone(IST);
            return formatter.parse(value.trim());
        } catch (Exception ignored) {
            return parseDate(value);
        }
    }

    /**
     * Gives midnight today in IST. A holiday dated today parses to exactly this instant, so the
     * before() check in updateHolidayCalendar keeps it as upcoming.
     */
    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance(IST);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i += 1) {
            if (i > 0) builder.append(",");
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    /**
     * Uses a 12-hour clock in IST, uppercased so the marker reads AM or PM, for example "09:05
     * AM".
     */
    private static String formatTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        formatter.setTimeZone(IST);
        return formatter.format(date).toUpperCase(Locale.ENGLISH);
    }

    private static String formatShiftTime(String value) {
        if (value == null || value.trim().isEmpty()) return "--";
        try {
            // Both formatters use the default zone, so this only rewrites 24-hour time as 12-hour
            // time; for example, 18:30 becomes 06:30 PM.
            SimpleDateFormat input = new SimpleDateFormat("HH:mm", Locale.US);
            SimpleDateFormat output = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            return output.format(input.parse(value)).toUpperCase(Locale.ENGLISH);
        } catch (Exception ignored) {
            return "--";
        }
    }

    private static String formatDuration(Date checkIn, Date checkOut) {
        if (checkIn == null || checkOut == null) return "--";
        // Truncates to whole minutes and floors at zero, so a clock-out before clock-in shows
        // 00:00. For example, 500 minutes gives 08:20.
        long minutes = Math.max(0, (checkOut.getTime() - checkIn.getTime()) / 60000);
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        return String.format(Locale.US, "%02d:%02d", hours, remainingMinutes);
    }

    /**
     * Treats null, blank and the literal text "null" as missing; used for holiday names.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value) ? fallback : value;
    }

    /**
     * Holds the HTTP status code and the raw body, which may be empty.
     */
    private static final class ApiResponse {
        final int status;
        final String body;

        ApiResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
