// Stand-in for the driver app's REST backend (every KoiAPIManager path), state in memory from stubs/server/koi-backend.json.
package com.zalvivik.dubai.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form-encoded POSTs to http://127.0.0.1:port/path answer {"meta":{"code","message","server_time"},"data":...}
 * (server_time in unix seconds); GET of a driver's "image" answers that picture from beside the data file. Data file: system property koi.backend.data, default stubs/server/koi-backend.json;
 * dates there are "yyyy-MM-dd HH:mm:ss", "+Nd HH:mm" / "-Nd HH:mm" (days from today) or "+Nm" (minutes from now).
 * Tariff (data file "tariff"): fare = (base + per_km x km + per_minute x minutes) x surge ("xxx"), of which
 * surcharge = the surge part; salik = fees of the passed toll gates; bill = fare + salik + tip - discount;
 * commission = commission_percent of (fare - discount); earning = bill - commission. Time to pickup = haversine
 * distance from the driver's position / speed_kmh. Weeks run Monday to Sunday; "months" are the last six.
 */
public class KoiBackendStub {

    private static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH);
    private static final String[] PARTS = {"fare", "salik", "discount", "tip", "bill", "commission", "earning"};
    private static HttpServer server;
    private static String base;
    private static JsonObject db;
    private static Path dir;

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join(); // runs until killed
    }

    /** Loads the data file afresh and listens on 127.0.0.1 (port 0: a free port); returns the base URL. */
    public static String start(int port) throws IOException {
        String file = System.getProperty("koi.backend.data", "stubs/server/koi-backend.json");
        db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        dir = Paths.get(file).toAbsolutePath().getParent();
        for (JsonElement r : db.getAsJsonArray("requests")) {
            resolve(r.getAsJsonObject(), "schedule_at");
        }
        for (JsonElement e : db.getAsJsonArray("journeys")) {
            JsonObject j = e.getAsJsonObject();
            resolve(j, "start_at");
            j.addProperty("end_at", date(j, "start_at").plusSeconds(j.get("duration").getAsLong()).format(SERVER_DATE));
            j.addProperty("start_location", address(request(j.get("request_id").getAsInt())));
            price(j);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", KoiBackendStub::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JsonObject pictured = find("drivers", "image", path);
        if (pictured != null && pictured.get("image").getAsString().equals(path)) {
            byte[] bytes = Files.readAllBytes(dir.resolve(path));
            exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(path));
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            return;
        }
        Map<String, String> p = new HashMap<>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        meta.addProperty("message", "OK");
        JsonObject response = new JsonObject();
        response.add("meta", meta);
        try {
            response.add("data", answer(path, p, meta));
        } catch (RuntimeException e) {
            meta.addProperty("code", e instanceof Fail ? ((Fail) e).code : 500);
            meta.addProperty("message", e instanceof Fail ? e.getMessage() : e.toString());
        }
        meta.addProperty("server_time", System.currentTimeMillis() / 1000);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(meta.get("code").getAsInt(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonElement answer(String path, Map<String, String> p, JsonObject meta) {
        switch (path) {
            case "driver/login": return login(p, meta);
            case "driver/reset_password": return resetPassword(p, meta);
            case "app/version": return version(p);
            case "driver/status": return driverStatus(p);
            case "driver/scheduled": return scheduled(num(p, "driver_id"));
            case "driver/earning_history":
            case "driver/rides_history":
            case "driver/fare_history": return history(num(p, "driver_id"), LocalDate.parse(p.get("date")));
            case "request/details": return details(num(p, "request_id"), meta);
            case "request/respond": return respond(p);
            case "request/eta": return eta(num(p, "request_id"));
            case "request/confirm": return confirm(num(p, "request_id"), num(p, "status"));
            case "request/scheduled_start": return scheduledStart(num(p, "request_id"));
            case "request/booking": return booking(num(p, "request_id"));
            case "journey/arrived": return arrived(num(p, "request_id"));
            case "journey/start": return started(num(p, "request_id"));
            case "journey/complete": return complete(p);
            case "journey/cancel": return cancel(num(p, "request_id"), p.get("reason"));
            case "journey/details": return journeyView(journey(num(p, "request_id")));
            case "journey/feedback": return feedback(num(p, "request_id"), num(p, "rating"));
            case "journey/earning": return row(journey(num(p, "request_id")));
            case "surge/areas": return db.get("surge_areas");
            default: throw new Fail(404, "Unknown path " + path);
        }
    }

    private static JsonObject login(Map<String, String> p, JsonObject meta) {
        JsonObject d = find("drivers", "mobile", p.get("mobile"));
        if (d == null || !d.get("password").getAsString().equals(p.get("password"))) {
            throw new Fail(401, "Invalid mobile number or password");
        }
        d.addProperty("status", 4);
        meta.addProperty("message", "Welcome " + d.get("first_name").getAsString());
        JsonObject view = d.deepCopy();
        view.remove("password");
        view.addProperty("image", base + "/" + d.get("image").getAsString());
        return view;
    }

    private static JsonObject resetPassword(Map<String, String> p, JsonObject meta) {
        String email = p.get("email");
        if (find("drivers", "email", email) == null) {
            throw new Fail(404, "No driver is registered with " + email);
        }
        meta.addProperty("message", "A new password has been sent to " + email);
        return new JsonObject();
    }

    private static JsonObject version(Map<String, String> p) {
        JsonObject app = db.getAsJsonObject("app");
        String[] sent = p.get("version").split("\\."), latest = app.get("version").getAsString().split("\\.");
        int compare = 0;
        for (int i = 0; compare == 0 && i < Math.max(sent.length, latest.length); i++) {
            compare = Integer.compare(i < sent.length ? Integer.parseInt(sent[i]) : 0, i < latest.length ? Integer.parseInt(latest[i]) : 0);
        }
        JsonObject o = new JsonObject();
        o.addProperty("update", String.valueOf(compare < 0));
        o.addProperty("url", app.get("url").getAsString());
        return o;
    }

    private static JsonObject driverStatus(Map<String, String> p) {
        JsonObject d = driver(num(p, "driver_id"));
        d.addProperty("status", "1".equals(p.get("online")) ? 1 : 4);
        JsonObject o = new JsonObject();
        o.add("status", d.get("status"));
        return o;
    }

    private static JsonArray scheduled(int driverId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("requests")) {
            JsonObject r = e.getAsJsonObject();
            int status = r.get("status").getAsInt();
            if (r.has("schedule_at") && (status == 3 || status == 6) && r.has("driver_id") && r.get("driver_id").getAsInt() == driverId) {
                list.add(requestView(r));
            }
        }
        list.sort(Comparator.comparing(r -> r.get("schedule_at").getAsString()));
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** The journey wrapping its request once started, the request otherwise; meta carries the request's notice. */
    private static JsonObject details(int requestId, JsonObject meta) {
        JsonObject r = request(requestId), j = find("journeys", "request_id", String.valueOf(requestId));
        if (r.has("notice")) {
            meta.add("driver_notice", r.get("notice"));
        }
        return j != null && j.has("start_at") ? journeyView(j) : requestView(r);
    }

    private static JsonObject respond(Map<String, String> p) {
        JsonObject r = request(num(p, "request_id")), d = driver(num(p, "driver_id"));
        int status = r.get("status").getAsInt(), response = num(p, "response");
        if (status != 1 && status != 2) {
            throw new Fail(409, "This request is no longer available");
        }
        r.addProperty("status", response);
        boolean immediate = response == 3 && !r.has("schedule_at");
        d.addProperty("status", immediate ? 3 : 1);
        if (response == 3) {
            r.add("driver_id", d.get("id"));
        }
        return immediate ? journeyView(newJourney(r)) : requestView(r);
    }

    private static JsonObject eta(int requestId) {
        JsonObject r = request(requestId), d = driver(r.get("driver_id").getAsInt());
        double lat1 = Math.toRadians(d.get("lat").getAsDouble()), lat2 = Math.toRadians(r.get("lat").getAsDouble());
        double dLng = Math.toRadians(r.get("lng").getAsDouble() - d.get("lng").getAsDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        double meters = 2 * 6371000 * Math.asin(Math.sqrt(h));
        JsonObject o = new JsonObject();
        o.addProperty("distance", Math.round(meters));
        o.addProperty("duration", Math.round(meters / (db.getAsJsonObject("tariff").get("speed_kmh").getAsDouble() / 3.6)));
        return o;
    }

    private static JsonObject confirm(int requestId, int status) {
        JsonObject r = request(requestId);
        r.addProperty("status", status);
        if (status == 6) {
            r.addProperty("confirmed", 1);
        }
        return requestView(r);
    }

    private static JsonObject scheduledStart(int requestId) {
        JsonObject r = request(requestId);
        r.addProperty("status", 10);
        if (find("journeys", "request_id", String.valueOf(requestId)) == null) {
            newJourney(r);
        }
        return requestView(r);
    }

    private static JsonObject booking(int requestId) {
        JsonObject view = requestView(request(requestId));
        if (!view.has("schedule_at")) {
            view.add("schedule_at", journey(requestId).get("start_at"));
        }
        return view;
    }

    private static JsonObject arrived(int requestId) {
        JsonObject r = request(requestId);
        r.addProperty("status", 11);
        return requestView(r);
    }

    private static JsonObject started(int requestId) {
        JsonObject r = request(requestId), j = find("journeys", "request_id", String.valueOf(requestId));
        r.addProperty("status", 8);
        j = j != null ? j : newJourney(r);
        j.addProperty("start_at", LocalDateTime.now().withNano(0).format(SERVER_DATE));
        return journeyView(j);
    }

    private static JsonObject complete(Map<String, String> p) {
        JsonObject r = request(num(p, "request_id")), j = journey(num(p, "request_id"));
        r.addProperty("status", 7);
        j.addProperty("end_at", LocalDateTime.now().withNano(0).format(SERVER_DATE));
        j.addProperty("distance", num(p, "distance"));
        j.addProperty("duration", num(p, "duration"));
        j.add("path", JsonParser.parseString(p.get("path")));
        j.add("toll_gates", JsonParser.parseString(p.get("toll_gates")));
        for (String key : new String[]{"end_location", "street", "area", "city", "country", "lat", "lng"}) {
            if (p.containsKey(key)) {
                j.addProperty(key, p.get(key));
            }
        }
        price(j);
        return journeyView(j);
    }

    private static JsonObject cancel(int requestId, String reason) {
        JsonObject r = request(requestId);
        r.addProperty("status", 5);
        r.addProperty("cancel_reason", reason);
        if (r.has("driver_id")) {
            driver(r.get("driver_id").getAsInt()).addProperty("status", 1);
        }
        return requestView(r);
    }

    private static JsonObject feedback(int requestId, int rating) {
        JsonObject r = request(requestId);
        r.addProperty("rating", rating);
        driver(r.get("driver_id").getAsInt()).addProperty("status", 1);
        return new JsonObject();
    }

    /** day (entries: journeys), week (entries: days), month (entries: weeks in it) and months (entries: months). */
    private static JsonObject history(int driverId, LocalDate date) {
        List<JsonObject> journeys = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("journeys")) {
            JsonObject j = e.getAsJsonObject();
            JsonObject r = request(j.get("request_id").getAsInt());
            if (j.has("end_at") && r.has("driver_id") && r.get("driver_id").getAsInt() == driverId) {
                journeys.add(j);
            }
        }
        journeys.sort(Comparator.comparing(j -> j.get("start_at").getAsString()));
        JsonObject day = period(journeys, date.format(DAY), date, date), o = new JsonObject();
        for (JsonObject j : journeys) {
            if (date(j, "start_at").toLocalDate().equals(date)) {
                day.getAsJsonArray("entries").add(row(j));
            }
        }
        o.add("day", day);
        LocalDate from = date.with(DayOfWeek.MONDAY);
        JsonObject week = period(journeys, span(from, from.plusDays(6)), from, from.plusDays(6));
        for (LocalDate d = from; d.isBefore(from.plusDays(7)); d = d.plusDays(1)) {
            week.getAsJsonArray("entries").add(period(journeys, d.format(DAY), d, d));
        }
        o.add("week", week);
        LocalDate first = date.withDayOfMonth(1), last = date.with(TemporalAdjusters.lastDayOfMonth());
        JsonObject month = period(journeys, first.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), first, last);
        for (LocalDate d = first; !d.isAfter(last); d = d.with(DayOfWeek.MONDAY).plusWeeks(1)) {
            LocalDate end = d.with(DayOfWeek.SUNDAY).isAfter(last) ? last : d.with(DayOfWeek.SUNDAY);
            month.getAsJsonArray("entries").add(period(journeys, span(d, end), d, end));
        }
        o.add("month", month);
        DateTimeFormatter monthFormat = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);
        JsonObject months = period(journeys, first.minusMonths(5).format(monthFormat) + " - " + first.format(monthFormat), first.minusMonths(5), last);
        for (int i = 5; i >= 0; i--) {
            LocalDate d = first.minusMonths(i);
            months.getAsJsonArray("entries").add(period(journeys, d.format(monthFormat), d, d.with(TemporalAdjusters.lastDayOfMonth())));
        }
        o.add("months", months);
        return o;
    }

    /** Sums of the journeys started from..to, as the app's earning rows read them. */
    private static JsonObject period(List<JsonObject> journeys, String label, LocalDate from, LocalDate to) {
        double[] sums = new double[PARTS.length];
        int rides = 0;
        for (JsonObject j : journeys) {
            LocalDate d = date(j, "start_at").toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to)) {
                rides++;
                for (int i = 0; i < PARTS.length; i++) {
                    sums[i] += j.getAsJsonObject("parts").get(PARTS[i]).getAsDouble();
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("total_rides", String.valueOf(rides));
        for (int i = 0; i < PARTS.length; i++) {
            o.addProperty(PARTS[i], "AED " + plain(sums[i]));
        }
        o.addProperty("start_date", from.toString());
        o.addProperty("end_date", to.toString());
        o.add("entries", new JsonArray());
        return o;
    }

    /** One journey's earning: a day's entry and the driver-earning answer. */
    private static JsonObject row(JsonObject j) {
        LocalDateTime start = date(j, "start_at");
        List<JsonObject> one = new ArrayList<>();
        one.add(j);
        JsonObject o = period(one, start.format(DateTimeFormatter.ofPattern("HH:mm")) + " " + j.get("start_location").getAsString(), start.toLocalDate(), start.toLocalDate());
        o.remove("total_rides");
        o.remove("entries");
        o.addProperty("request_id", j.get("request_id").getAsString());
        o.add("start_address", j.get("start_location"));
        o.add("end_address", j.get("end_location"));
        return o;
    }

    /** Journey as KoiJourney reads it: fare is the bill to collect, discount and surcharge are texts. */
    private static JsonObject journeyView(JsonObject j) {
        JsonObject v = j.deepCopy();
        v.remove("parts");
        v.remove("path");
        if (j.has("parts")) {
            JsonObject parts = j.getAsJsonObject("parts");
            double discount = parts.get("discount").getAsDouble(), surcharge = parts.get("surcharge").getAsDouble();
            v.addProperty("fare", plain(parts.get("bill").getAsDouble()));
            v.addProperty("discount", discount > 0 ? "Discount AED " + plain(discount) : "");
            v.addProperty("surcharge", surcharge > 0 ? "Surcharge AED " + plain(surcharge) : "");
        }
        v.add("request", requestView(request(j.get("request_id").getAsInt())));
        return v;
    }

    private static JsonObject requestView(JsonObject r) {
        JsonObject v = r.deepCopy();
        v.add("user", find("passengers", "id", r.get("user_id").getAsString()));
        return v;
    }

    private static JsonObject newJourney(JsonObject r) {
        int id = 0;
        for (JsonElement e : db.getAsJsonArray("journeys")) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject j = new JsonObject();
        j.addProperty("id", id + 1);
        j.add("request_id", r.get("id"));
        j.addProperty("start_location", address(r));
        db.getAsJsonArray("journeys").add(j);
        return j;
    }

    private static void price(JsonObject j) {
        JsonObject r = request(j.get("request_id").getAsInt()), t = db.getAsJsonObject("tariff"), parts = new JsonObject();
        double meter = t.get("base").getAsDouble() + t.get("per_km").getAsDouble() * j.get("distance").getAsDouble() / 1000
                + t.get("per_minute").getAsDouble() * j.get("duration").getAsDouble() / 60;
        double surge = Math.max(1, optional(r, "xxx")), fare = round(meter * surge), salik = 0;
        for (JsonElement gate : j.getAsJsonArray("toll_gates")) {
            salik += find("toll_gates", "id", gate.getAsJsonObject().get("id").getAsString()).get("fee").getAsDouble();
        }
        double discount = optional(r, "discount"), tip = optional(r, "tip"), bill = round(fare + salik + tip - discount);
        double commission = round((fare - discount) * t.get("commission_percent").getAsDouble() / 100);
        double[] values = {fare, salik, discount, tip, bill, commission, round(bill - commission)};
        for (int i = 0; i < PARTS.length; i++) {
            parts.addProperty(PARTS[i], values[i]);
        }
        parts.addProperty("surcharge", round(fare - meter));
        j.add("parts", parts);
    }

    private static JsonObject find(String table, String key, String value) {
        for (JsonElement e : db.getAsJsonArray(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject request(int id) {
        return found(find("requests", "id", String.valueOf(id)), "Request " + id + " not found");
    }

    private static JsonObject journey(int requestId) {
        return found(find("journeys", "request_id", String.valueOf(requestId)), "No journey for request " + requestId);
    }

    private static JsonObject driver(int id) {
        return found(find("drivers", "id", String.valueOf(id)), "Driver " + id + " not found");
    }

    private static JsonObject found(JsonObject o, String message) {
        if (o == null) {
            throw new Fail(404, message);
        }
        return o;
    }

    private static String address(JsonObject o) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[]{"street", "area", "city"}) {
            if (o.has(key) && o.get(key).getAsString().trim().length() > 0) {
                s.append(s.length() > 0 ? ", " : "").append(o.get(key).getAsString().trim());
            }
        }
        return s.toString();
    }

    /** Turns a relative data-file date ("+1d 09:30", "-3d 08:10", "+20m") into the server format. */
    private static void resolve(JsonObject o, String key) {
        Matcher m = Pattern.compile("([+-]\\d+)([dm])(?: (\\d\\d:\\d\\d))?").matcher(o.has(key) ? o.get(key).getAsString() : "");
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1));
            LocalDateTime t = m.group(2).equals("m") ? LocalDateTime.now().plusMinutes(n) : LocalDate.now().plusDays(n).atTime(LocalTime.parse(m.group(3)));
            o.addProperty(key, t.withNano(0).format(SERVER_DATE));
        }
    }

    private static LocalDateTime date(JsonObject o, String key) {
        return LocalDateTime.parse(o.get(key).getAsString(), SERVER_DATE);
    }

    private static String span(LocalDate from, LocalDate to) {
        return from.format(DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH)) + " - " + to.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key));
    }

    private static double optional(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
