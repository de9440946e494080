/*
 * Stand-in for the operator's client API, which cannot be had here: a small working replacement on
 * 127.0.0.1 that answers the app's calls from its own state in memory and the data files in
 * stubs/server-data. It also stands in for the SMS gateway (it prints each code it sends) and for
 * the phone company's billing, which answers unpaid: an order is paid only through pay(), a Java
 * method for tests, never through a route of this server.
 */
package com.daltavio.flashzone.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** Clients older than this are told to update. */
    static final String MIN_VERSION = "1.5.0";
    static final String UPDATE_LINK = "https://play.google.com/store/apps/details?id=com.daltavio.flashzone";

    private static final Pattern USER_PATH = Pattern.compile("/users/([^/]+)(/[A-Za-z]+)?");
    private static final long DAY = 24L * 60 * 60 * 1000;

    static class User {
        String id, guid, msisdn, code, token;
        JSONObject order;
        JSONObject paidPackage;
        Date start, finish;
        String identity, password;
        String desktopIdentity, desktopPassword;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String> notices = new ArrayList<>();
    private final List<String> sentSms = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/client-api", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/client-api";
    }

    public void stop() {
        server.stop(0);
    }

    /** Billing: the order of the user with this msisdn is paid, from now for the package's period. */
    public synchronized void pay(String msisdn) {
        User user = byMsisdn(msisdn);
        if (user == null || user.order == null) {
            throw new IllegalStateException("no order for " + msisdn);
        }
        user.paidPackage = user.order;
        user.order = null;
        user.start = new Date();
        user.finish = new Date(user.start.getTime() + user.paidPackage.optInt("days", 1) * DAY);
        user.identity = user.msisdn.substring(1) + "@flashzone";
        user.password = newCode(8);
    }

    /** An operator notice, shown to every user with a running package. */
    public synchronized void addNotice(String notice) {
        notices.add(notice);
    }

    /** The text of each SMS sent so far, as printed. */
    public synchronized List<String> sentSms() {
        return new ArrayList<>(sentSms);
    }

    /** "METHOD path?query" of each request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/client-api".length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query);
        params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        Reply reply;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
            try {
                reply = route(exchange, path, params);
            } catch (JSONException e) {
                reply = new Reply(500, "text/plain", String.valueOf(e.getMessage()));
            }
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange exchange, String path, Map<String, String> params) throws JSONException, IOException {
        String method = exchange.getRequestMethod();
        if (path.startsWith("/pages/")) {
            String page = path.substring("/pages/".length());
            if (!page.equals("eula") && !page.equals("help")) {
                return message(404, "message", "No such page");
            }
            return new Reply(200, "text/html", data(page + ".html"));
        }
        if (path.equals("/users/register") && method.equals("POST")) {
            if (!signed(exchange, params.get("msisdn"))) {
                return badSignature();
            }
            return register(exchange, params);
        }
        if (path.equals("/locations") && method.equals("GET")) {
            return signed(exchange, null) ? locations(params) : badSignature();
        }
        if (path.equals("/wifipackages") && method.equals("GET")) {
            return signed(exchange, null) ? new Reply(200, "application/json", data("wifipackages.json")) : badSignature();
        }
        Matcher m = USER_PATH.matcher(path);
        if (!m.matches()) {
            return message(404, "message", "Not found");
        }
        String id = m.group(1);
        String action = m.group(2) == null ? "" : m.group(2);
        if (!signed(exchange, id)) {
            return badSignature();
        }
        if (olderThan(exchange.getRequestHeaders().getFirst("X-Version"), MIN_VERSION)) {
            JSONObject body = new JSONObject();
            body.put("message", "This version of the application is no longer supported. Please update it.");
            body.put("link", UPDATE_LINK);
            return new Reply(401, body);
        }
        User user = users.get(id);
        if (user == null) {
            return message(401, action.equals("/verifyResend") ? "msg" : "message", "Unknown user, please register again");
        }
        switch (method + " " + action) {
            case "POST /verify":
                return verify(user, params);
            case "POST /verifyResend":
                sendCode(user);
                return message(200, "msg", "Verification code sent");
            case "GET ":
                return status(user);
            case "GET /packages":
                return new Reply(200, new JSONObject().put("packages", packagesFor(user, false)));
            case "POST /packages":
                return order(user, params.get("package_id"));
            case "POST /activateDesktop":
                return activateDesktop(user);
            case "POST /deactivateDesktop":
                user.desktopIdentity = null;
                user.desktopPassword = null;
                return message(200, "message", "Desktop access ended");
            default:
                return message(404, "message", "Not found");
        }
    }

    private Reply register(HttpExchange exchange, Map<String, String> params) throws JSONException {
        String msisdn = params.get("msisdn");
        if (msisdn == null || !msisdn.matches("\\+62\\d{7,12}")) {
            return message(422, "message", "The phone number is not valid");
        }
        if (!msisdn.startsWith("+628")) {
            return message(422, "message", "Only mobile numbers can be registered");
        }
        User user = byMsisdn(msisdn);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(users.size() + 1);
            user.msisdn = msisdn;
            users.put(user.id, user);
        }
        user.guid = exchange.getRequestHeaders().getFirst("X-GUID");
        sendCode(user);
        return new Reply(200, new JSONObject().put("user", userJson(user)));
    }

    private Reply verify(User user, Map<String, String> params) throws JSONException {
        if (user.code == null || !user.code.equals(params.get("verification_code"))) {
            return message(422, "message", "The verification code is wrong");
        }
        user.code = null;
        user.token = newCode(32);
        return new Reply(200, new JSONObject().put("user", userJson(user)).put("access_token", user.token));
    }

    private Reply status(User user) throws JSONException {
        JSONObject json = userJson(user);
        if (running(user)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            json.put("identity", new JSONObject().put("identity", user.identity).put("password", user.password));
            json.put("package", new JSONObject().put("name", user.paidPackage.getString("name"))
                    .put("start_time", format.format(user.start))
                    .put("finish_time", format.format(user.finish)));
            json.put("informations", new JSONArray(notices));
        }
        return new Reply(200, new JSONObject().put("user", json));
    }

    private Reply order(User user, String packageId) throws JSONException, IOException {
        if (running(user)) {
            return message(409, "message", "Your package is still running");
        }
        JSONArray packages = packagesFor(user, true);
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.getJSONObject(i);
            if (String.valueOf(pkg.getInt("id")).equals(packageId)) {
                user.order = pkg;
                JSONObject answer = new JSONObject().put("id", pkg.getInt("id")).put("name", pkg.getString("name"))
                        .put("attributes", new JSONObject().put("short_code", pkg.getString("short_code")));
                return new Reply(200, new JSONObject().put("package", answer));
            }
        }
        return message(404, "message", "This package cannot be bought with this number");
    }

    private Reply activateDesktop(User user) throws JSONException {
        if (!running(user)) {
            return message(403, "message", "Buy a package first");
        }
        user.desktopIdentity = user.msisdn.substring(1) + "-desktop@flashzone";
        user.desktopPassword = newCode(8);
        JSONObject identity = new JSONObject().put("identity", user.desktopIdentity).put("password", user.desktopPassword);
        return new Reply(200, new JSONObject().put("user", new JSONObject().put("identity", identity)));
    }

    /** Filter matched in name, city or address; nearest to location first; offset and limit applied. */
    private Reply locations(Map<String, String> params) throws JSONException, IOException {
        JSONArray all = new JSONArray(data("locations.json"));
        String filter = params.get("filter");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            String text = (location.optString("name") + " " + location.optString("city") + " "
                    + location.optString("address")).toLowerCase(Locale.ROOT);
            if (filter == null || text.contains(filter.toLowerCase(Locale.ROOT))) {
                found.add(location);
            }
        }
        String near = params.get("location");
        if (near != null && near.contains(",")) {
            final double lat = Double.parseDouble(near.split(",")[0]);
            final double lng = Double.parseDouble(near.split(",")[1]);
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
                }
            });
        }
        int offset = Integer.parseInt(params.containsKey("offset") ? params.get("offset") : "0");
        int limit = Integer.parseInt(params.containsKey("limit") ? params.get("limit") : "25");
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            page.put(found.get(i));
        }
        return new Reply(200, new JSONObject().put("locations", page));
    }

    private static double distance(JSONObject location, double lat, double lng) {
        JSONObject geo = location.optJSONObject("geo");
        if (geo == null) {
            return Double.MAX_VALUE;
        }
        double dLat = geo.optDouble("latitude") - lat;
        double dLng = (geo.optDouble("longitude") - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    /** The packages whose number ranges hold the user's msisdn; with all, every field of them. */
    private JSONArray packagesFor(User user, boolean all) throws JSONException {
        JSONArray packages;
        try {
            packages = new JSONArray(data("packages.json"));
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        JSONArray allowed = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.getJSONObject(i);
            JSONArray prefixes = pkg.getJSONArray("prefixes");
            for (int j = 0; j < prefixes.length(); j++) {
                if (user.msisdn.startsWith(prefixes.getString(j))) {
                    allowed.put(all ? pkg : new JSONObject().put("id", pkg.getInt("id")).put("name", pkg.getString("name")));
                    break;
                }
            }
        }
        return allowed;
    }

    private boolean running(User user) {
        return user.paidPackage != null && user.finish.after(new Date());
    }

    private void sendCode(User user) {
        user.code = newCode(6);
        String sms = "SMS to " + user.msisdn + ": " + user.code;
        sentSms.add(sms);
        System.out.println(sms);
    }

    private String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private User byMsisdn(String msisdn) {
        for (User user : users.values()) {
            if (user.msisdn.equals(msisdn)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("guid", user.guid).put("msisdn", user.msisdn);
    }

    /** X-Signature: md5 hex of X-App:X-GUID:X-Date:X-RequestId, then ":" and extra where given. */
    private static boolean signed(HttpExchange exchange, String extra) {
        Headers headers = exchange.getRequestHeaders();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = headers.getFirst("X-Date");
        String combined = headers.getFirst("X-App") + ":" + headers.getFirst("X-GUID") + ":" + date + ":"
                + headers.getFirst("X-RequestId") + (extra != null ? ":" + extra : "");
        return day.format(new Date()).equals(date) && md5(combined).equals(headers.getFirst("X-Signature"));
    }

    private static Reply badSignature() throws JSONException {
        return message(401, "message", "The request signature is not valid");
    }

    private static boolean olderThan(String version, String minimum) {
        if (version == null) {
            return true;
        }
        String[] a = version.split("\\."), b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String data(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server-data/" + name)) {
            if (in == null) {
                throw new IOException("missing data file " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Reply message(int status, String key, String text) throws JSONException {
        return new Reply(status, new JSONObject().put(key, text));
    }

    static class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, JSONObject body) {
            this(status, "application/json", body.toString());
        }

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
