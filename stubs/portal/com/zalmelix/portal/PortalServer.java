/*
 * A small working replacement of the school portal (App.API_SERVER) for local runs and tests.
 * It serves under http://127.0.0.1:PORT/api/parents/ the endpoints the app calls, with the fields
 * and reply shapes of shared/SERVER.md, from the data in stubs/portal/data.json (system property
 * "portal.data"), and serves the placeholder pictures and files of stubs/portal/files/ under
 * /files/. Changes (passwords, comments) live in memory only. The PIN that the real portal sends
 * by SMS is printed to System.out.
 *
 * Run: java -cp <classes>:<org.json> com.zalmelix.portal.PortalServer [port]   (0 = any free port)
 */
package com.zalmelix.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalServer {

    /** Per-student endpoints that answer one stored section of the student's "Records". */
    static final Map<String, String> SECTIONS = new HashMap<>();
    static {
        String[] pairs = {"timetable.php", "Timetable", "billing.php", "Vouchers", "exams.php", "Exams",
                "homework.php", "Homework", "documents.php", "Documents", "comments.php", "Comments"};
        for (int i = 0; i < pairs.length; i += 2) SECTIONS.put(pairs[i], pairs[i + 1]);
    }
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.ENGLISH);
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a", Locale.ENGLISH);
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);

    /** A refused request; its message goes back as the reply's "Message". */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    /** A PIN handed out by generate-account-pin-code.php, found again by its Code. */
    static class Pin {
        JSONObject account;
        String pin;
        boolean verified;
    }

    final HttpServer server;
    final JSONObject data;
    final File files;
    final String host;
    final Map<String, Pin> pins = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int lastComment;

    public static void main(String[] args) throws Exception {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Portal replacement serving " + portal.getBaseUrl());
    }

    /** Loads the data and starts serving on 127.0.0.1:port (0 = any free port). */
    public static PortalServer start(int port) throws IOException, JSONException {
        return new PortalServer(port);
    }

    PortalServer(int port) throws IOException, JSONException {
        File dataFile = new File(System.getProperty("portal.data", "stubs/portal/data.json")).getAbsoluteFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
        files = new File(dataFile.getParentFile(), "files");
        JSONArray posts = data.getJSONArray("Posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONArray comments = posts.getJSONObject(i).getJSONArray("Comments");
            for (int c = 0; c < comments.length(); c++) lastComment = Math.max(lastComment, comments.getJSONObject(c).getInt("Id"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/parents/", this::api);
        server.createContext("/files/", this::file);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return host + "/api/parents/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    void api(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/parents/".length());
        String reply;
        try {
            JSONObject answer = answer(name, form(exchange));
            if (answer == null) {
                send(exchange, 404, "text/plain", ("No such endpoint: " + name).getBytes(UTF_8));
                return;
            }
            reply = links(answer).toString();
        } catch (Fail e) {
            reply = error(e.getMessage());
        } catch (Exception e) {
            reply = error("Invalid request: " + e);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(UTF_8));
    }

    void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(files, name);
        if (!name.matches("[\\w.-]+") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string and the form-encoded (UTF-8) body, as one map of fields. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String body = new String(bytes.toByteArray(), UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    static String error(String message) {
        try {
            return new JSONObject().put("Status", "Error").put("Message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("Status", "OK");
    }

    /** A deep copy for the reply: "/files/x" becomes an absolute URL, "Records" stays private. */
    Object links(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject from = (JSONObject) value, to = new JSONObject();
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("Records")) to.put(key, links(from.get(key)));
            }
            return to;
        }
        if (value instanceof JSONArray) {
            JSONArray from = (JSONArray) value, to = new JSONArray();
            for (int i = 0; i < from.length(); i++) to.put(links(from.get(i)));
            return to;
        }
        if (value instanceof String && ((String) value).startsWith("/files/")) return host + value;
        return value;
    }

    // ---------------------------------------------------------------- lookups

    static String arg(Map<String, String> fields, String name) {
        return fields.getOrDefault(name, "").trim();
    }

    static int number(Map<String, String> fields, String name) {
        String value = arg(fields, name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** The record of the list whose field equals value (numbers compared as text), or null. */
    static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).get(field)).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    JSONObject account(Map<String, String> fields) throws Exception {
        JSONObject account = find(data.getJSONArray("Accounts"), "AccountId", arg(fields, "AccountId"));
        if (account == null) throw new Fail("Your account was not found, please login again");
        return account;
    }

    /** The student sent in "Student", only if that student belongs to the account sent. */
    JSONObject student(Map<String, String> fields) throws Exception {
        JSONArray own = account(fields).getJSONArray("Students");
        String id = arg(fields, "Student");
        for (int i = 0; i < own.length(); i++) {
            if (String.valueOf(own.get(i)).equals(id)) return find(data.getJSONArray("Students"), "Id", id);
        }
        throw new Fail("This student is not linked with your account");
    }

    JSONArray students(JSONObject account) throws JSONException {
        JSONArray own = account.getJSONArray("Students"), list = new JSONArray();
        for (int i = 0; i < own.length(); i++) list.put(find(data.getJSONArray("Students"), "Id", String.valueOf(own.get(i))));
        return list;
    }

    JSONObject post(Map<String, String> fields) throws Exception {
        JSONObject post = find(data.getJSONArray("Posts"), "Id", arg(fields, "Post"));
        if (post == null) throw new Fail("This post is no longer available");
        return post;
    }

    // ---------------------------------------------------------------- endpoints

    JSONObject answer(String name, Map<String, String> f) throws Exception {
        if (SECTIONS.containsKey(name)) {
            String section = SECTIONS.get(name);
            return ok().put(section, student(f).getJSONObject("Records").get(section));
        }
        switch (name) {
            case "version.php":
                return ok().put("Version", data.getString("Version")).put("Code", data.getString("Code"));
            case "login.php": {
                JSONObject account = find(data.getJSONArray("Accounts"), "Username", arg(f, "Username"));
                if (account == null || !account.getString("Password").equals(arg(f, "Password")))
                    throw new Fail("Invalid Username or Password");
                return ok().put("Username", account.getString("Username")).put("Type", account.getString("Type"))
                        .put("AccountId", account.getString("AccountId")).put("Blog", account.getString("Blog"))
                        .put("Events", account.getString("Events")).put("Students", students(account));
            }
            case "students.php":
                return ok().put("Students", students(account(f)));
            case "update-password.php": {
                JSONObject account = account(f);
                if (!account.getString("Username").equals(arg(f, "Username"))
                        || !account.getString("Password").equals(arg(f, "OldPassword")))
                    throw new Fail("Your old Password is not correct");
                account.put("Password", arg(f, "NewPassword"));
                return ok();
            }
            case "generate-account-pin-code.php":
                return generatePin(f);
            case "verify-account-pin-code.php": {
                Pin pin = pins.get(arg(f, "Code"));
                if (pin == null || !pin.pin.equals(arg(f, "PinCode")) || !pin.account.getString("MobileNo").equals(arg(f, "MobileNo"))
                        || !pin.account.getString("Type").equalsIgnoreCase(arg(f, "Type")))
                    throw new Fail("Invalid PIN Code, please check the SMS and re-try");
                pin.verified = true;
                return ok();
            }
            case "reset-password.php":
                for (Pin pin : pins.values()) {
                    if (pin.verified && pin.account.getString("MobileNo").equals(arg(f, "MobileNo"))
                            && pin.account.getString("Type").equalsIgnoreCase(arg(f, "Type"))) {
                        pin.account.put("Password", arg(f, "Password"));
                        pins.values().removeIf(p -> p.account == pin.account);
                        return ok();
                    }
                }
                throw new Fail("Please verify your account with the PIN Code first");
            case "events.php":
                account(f);
                return events();
            case "notices.php":
                account(f);
                return ok().put("Notices", data.getJSONArray("Notices"));
            case "posts.php":
                return posts(f);
            case "post-comments.php":
                account(f);
                return ok().put("Comments", older(post(f).getJSONArray("Comments"), number(f, "LastComment"), 3));
            case "save-comments.php":
                return saveComment(f);
            case "attendance.php":
                return attendance(student(f), arg(f, "YearMonth"));
            default:
                return null;
        }
    }

    JSONObject generatePin(Map<String, String> f) throws Exception {
        JSONArray accounts = data.getJSONArray("Accounts");
        String cnic = arg(f, "CnicNo").replace("-", "");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("Type").equalsIgnoreCase(arg(f, "Type")) && account.getString("CnicNo").replace("-", "").equals(cnic)
                    && account.getString("MobileNo").equals(arg(f, "MobileNo"))) {
                Pin pin = new Pin();
                pin.account = account;
                pin.pin = String.format("%06d", random.nextInt(1000000));
                String code = UUID.randomUUID().toString();
                pins.put(code, pin);
                System.out.println("SMS to " + account.getString("MobileNo") + " (" + account.getString("Type") + "): PIN Code " + pin.pin);
                System.out.flush();
                return ok().put("Code", code);
            }
        }
        throw new Fail("No " + arg(f, "Type") + " account found with this CNIC and Mobile Number");
    }

    /**
     * Events are stored as day offsets from today ("Offset", "Days" long). Upcoming ones (not yet
     * ended) come soonest first, past ones latest first, each group after a heading row (Category
     * "", a negative Id) named after the Monday-first week it falls in.
     */
    JSONObject events() throws JSONException {
        LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY);
        List<JSONObject> stored = new ArrayList<>();
        JSONArray all = data.getJSONArray("Events");
        for (int i = 0; i < all.length(); i++) stored.add(all.getJSONObject(i));
        stored.sort((a, b) -> Integer.compare(a.optInt("Offset"), b.optInt("Offset")));
        List<JSONObject> past = new ArrayList<>();
        JSONArray upcoming = new JSONArray();
        int[] headingId = {0};
        String upHeading = "";
        for (JSONObject event : stored) {
            LocalDate start = today.plusDays(event.getInt("Offset")), end = start.plusDays(event.optInt("Days", 1) - 1);
            JSONObject row = new JSONObject(event.toString());
            row.remove("Offset");
            row.remove("Days");
            row.put("Id", String.valueOf(event.get("Id"))).put("StartDate", start.format(DATE))
                    .put("EndDate", end.format(DATE)).put("Day", start.format(DAY));
            if (end.isBefore(today)) {
                past.add(row.put("Heading", week(monday, end, "This Week", "Last Week", "Earlier")).put("End", end.toEpochDay()));
            } else {
                String heading = week(monday, start.isBefore(today) ? today : start, "This Week", "Next Week", "Later");
                if (!heading.equals(upHeading)) upcoming.put(heading(upHeading = heading, --headingId[0]));
                upcoming.put(row);
            }
        }
        past.sort((a, b) -> Long.compare(b.optLong("End"), a.optLong("End")));
        JSONArray pastRows = new JSONArray();
        String pastHeading = "";
        for (JSONObject row : past) {
            row.remove("End");
            String heading = (String) row.remove("Heading");
            if (!heading.equals(pastHeading)) pastRows.put(heading(pastHeading = heading, --headingId[0]));
            pastRows.put(row);
        }
        return ok().put("UpcomingEvents", upcoming).put("PastEvents", pastRows);
    }

    static String week(LocalDate monday, LocalDate day, String same, String near, String far) {
        long weeks = ChronoUnit.WEEKS.between(monday, day.with(DayOfWeek.MONDAY));
        return weeks == 0 ? same : Math.abs(weeks) == 1 ? near : far;
    }

    static JSONObject heading(String title, int id) throws JSONException {
        JSONObject row = new JSONObject().put("Id", String.valueOf(id)).put("Category", "").put("Title", title);
        for (String key : new String[] {"Venue", "Details", "StartTime", "EndTime", "StartDate", "EndDate", "Day", "School", "Class"})
            row.put(key, "");
        return row;
    }

    /** RequestType "N" asks only for posts newer than LastPost; each post carries its 2 latest comments. */
    JSONObject posts(Map<String, String> f) throws Exception {
        account(f);
        boolean newer = arg(f, "RequestType").equalsIgnoreCase("N");
        int lastPost = number(f, "LastPost");
        JSONArray all = data.getJSONArray("Posts"), list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (newer && post.getInt("Id") <= lastPost) continue;
            JSONArray comments = post.getJSONArray("Comments");
            list.put(new JSONObject(post.toString()).put("Count", comments.length())
                    .put("Comments", older(comments, Integer.MAX_VALUE, 2)));
        }
        return ok().put("Posts", list);
    }

    /** Up to max comments with an Id below the given one, newest first (stored oldest first). */
    static JSONArray older(JSONArray comments, int below, int max) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = comments.length() - 1; i >= 0 && page.length() < max; i--) {
            if (comments.getJSONObject(i).getInt("Id") < below) page.put(comments.getJSONObject(i));
        }
        return page;
    }

    JSONObject saveComment(Map<String, String> f) throws Exception {
        JSONObject account = account(f), post = post(f);
        String text = arg(f, "Comments").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        JSONObject comment = new JSONObject().put("Id", ++lastComment).put("Name", account.getString("Name"))
                .put("DateTime", LocalDateTime.now().format(DATE_TIME)).put("Comments", text)
                .put("Picture", account.optString("Picture"));
        post.getJSONArray("Comments").put(comment);
        JSONObject reply = new JSONObject(comment.toString()).put("Status", "OK");
        return reply.put("Count", post.getJSONArray("Comments").length());
    }

    /**
     * Stored attendance: per month ("Month" = months from the current one) a string of day
     * statuses (P, A, L, H, "-" none) given to that month's Monday-to-Saturday days in order, up
     * to today. The reply is a Monday-first 6 x 7 grid, so Sunday (weekend) is the 7th column.
     */
    JSONObject attendance(JSONObject student, String yearMonth) throws Exception {
        YearMonth current = YearMonth.now();
        LocalDate today = LocalDate.now();
        TreeMap<YearMonth, String> months = new TreeMap<>();
        JSONArray stored = student.getJSONObject("Records").getJSONArray("Attendance");
        for (int i = 0; i < stored.length(); i++)
            months.put(current.plusMonths(stored.getJSONObject(i).getInt("Month")), stored.getJSONObject(i).getString("Days"));
        YearMonth month;
        try {
            month = yearMonth.isEmpty() ? (months.isEmpty() ? current : months.lastKey()) : YearMonth.parse(yearMonth);
        } catch (RuntimeException e) {
            throw new Fail("Invalid month: " + yearMonth);
        }
        String days = months.getOrDefault(month, "");
        int lead = month.atDay(1).getDayOfWeek().getValue() - 1, next = 0;
        Map<String, Integer> counts = new HashMap<>();
        JSONArray cells = new JSONArray();
        for (int i = 0; i < 42; i++) {
            int day = i - lead + 1;
            String status = "";
            if (day >= 1 && day <= month.lengthOfMonth()) {
                LocalDate date = month.atDay(day);
                if (date.getDayOfWeek() != DayOfWeek.SUNDAY && !date.isAfter(today) && next < days.length())
                    status = String.valueOf(days.charAt(next++)).replace("-", "");
                counts.merge(status, 1, Integer::sum);
            }
            cells.put(new JSONObject().put("Day", day >= 1 && day <= month.lengthOfMonth() ? String.valueOf(day) : " ").put("Status", status));
        }
        YearMonth prev = months.lowerKey(month), after = months.higherKey(month);
        return ok().put("MonthYear", month.format(MONTH))
                .put("PrevMonth", prev == null ? "" : prev.toString()).put("NextMonth", after == null ? "" : after.toString())
                .put("Presents", String.valueOf(counts.getOrDefault("P", 0))).put("Absents", String.valueOf(counts.getOrDefault("A", 0)))
                .put("Leaves", String.valueOf(counts.getOrDefault("L", 0))).put("Holidays", String.valueOf(counts.getOrDefault("H", 0)))
                .put("Attendance", cells);
    }
}
