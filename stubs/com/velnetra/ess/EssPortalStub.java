package com.velnetra.ess;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the ESS portal's API (the real portal can't be had on these machines): the three GET
 * endpoints that EssWidgetRefresher calls, computed from a data file that is read again on each
 * request (see stubs/portal.properties). A request whose Cookie does not carry the session given
 * at start gets 401.
 *
 * Start: java stubs/com/velnetra/ess/EssPortalStub.java PORT DATA_FILE SESSION_COOKIE
 */
public final class EssPortalStub {
    /** The portal's zone: attendance times in the data file are read as this zone's wall clock. */
    private static final ZoneId PORTAL_ZONE = ZoneId.of("Asia/Kolkata");

    private final HttpServer server;
    private final Path dataFile;
    private final String session;

    private EssPortalStub(int port, Path dataFile, String session) throws IOException {
        this.dataFile = dataFile;
        this.session = session;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static EssPortalStub start(int port, Path dataFile, String session) throws IOException {
        return new EssPortalStub(port, dataFile, session);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("ESS portal stand-in on http://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String forced = data.getProperty("reply.status");

        if (cookie == null || !(";" + cookie.replace(" ", "") + ";").contains(";" + session + ";")) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (forced != null) {
            reply(exchange, Integer.parseInt(forced.trim()), "{\"error\":\"forced\"}");
        } else if (path.equals("/api/dashboard/workinghours")) {
            LocalDate today = LocalDate.now(PORTAL_ZONE);
            String[] times = data.getProperty("attendance." + today, "").split(",", -1);
            boolean hasAttendance = !times[0].trim().isEmpty();
            reply(exchange, 200, "{\"hasAttendance\":" + hasAttendance
                + ",\"checkInAt\":" + timestamp(today, hasAttendance ? times[0] : "")
                + ",\"checkOutAt\":" + timestamp(today, times.length > 1 ? times[1] : "") + "}");
        } else if (path.equals("/api/dashboard/shift") && data.getProperty("shift") != null) {
            String[] shift = data.getProperty("shift").split(",");
            reply(exchange, 200, "{\"startTime\":" + quote(shift[0]) + ",\"endTime\":" + quote(shift[1]) + "}");
        } else if (path.equals("/api/holidays")) {
            StringBuilder rows = new StringBuilder();
            for (String key : new TreeSet<>(data.stringPropertyNames())) {
                if (!key.startsWith("holiday.")) continue;
                String[] holiday = data.getProperty(key).split("\\|");
                if (rows.length() > 0) rows.append(',');
                rows.append("{\"name\":").append(quote(holiday[0]))
                    .append(",\"holidayDate\":").append(quote(holiday[1]))
                    .append(",\"status\":").append(quote(holiday[2])).append('}');
            }
            reply(exchange, 200, "{\"holidays\":[" + rows + "]}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** "HH:mm" on the given day becomes the portal's "yyyy-MM-dd HH:mm:ss"; blank becomes null. */
    private static String timestamp(LocalDate day, String time) {
        return time.trim().isEmpty() ? "null" : quote(day + " " + time.trim() + ":00");
    }

    private static String quote(String value) {
        return "\"" + value.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
