// Stand-in for the app's servers (map/API, speed test, updates), which can't be had here;
// keeps everything in memory.
//
// Run: java stubs/StubServer.java [--port N] [--tls-dir DIR] [--latest N] [--apk-size BYTES] [--rate BYTES_PER_SEC]
// Listens on 127.0.0.1 only; sign-in codes are printed to stdout instead of being mailed.
// The source is ASCII-only (Russian messages are unicode escapes) so it compiles under any locale.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTPS requests from memory on 127.0.0.1. Each request goes through handle and
 * then route, which picks the handler by path. An HttpError becomes a JSON {"error": …} reply with
 * its status; any other throwable becomes a 500 unless the reply had already begun. One "stub:"
 * line is printed per request once it has been answered. Accounts and pending sign-in codes live
 * in two maps guarded by LOCK. A code works once, and verify adds a fresh token and device id to
 * the account. The lines "down" and "up" on standard input stop and restart the listener while the
 * maps stay. On first start the server makes its TLS keys with keytool.
 */
public class StubServer {
    static final String ERR_EMAIL = "\u0410\u0434\u0440\u0435\u0441 \u043f\u043e\u0447\u0442\u044b \u0432\u044b\u0433\u043b\u044f\u0434\u0438\u0442 \u043d\u0435\u0432\u0435\u0440\u043d\u043e";
    static final String ERR_CODE = "\u041a\u043e\u0434 \u043d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0438\u043b\u0438 \u0443\u0441\u0442\u0430\u0440\u0435\u043b \u2014 \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439";
    static final String ERR_NO_SESSION = "\u0421\u0435\u0430\u043d\u0441 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d";
    static final String ERR_EXPIRED = "\u0421\u0435\u0430\u043d\u0441 \u0438\u0441\u0442\u0451\u043a";
    static final String ERR_DEVICE = "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u043d\u0435 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043e \u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0443";
    static final String ERR_OTHER_DEVICES = "\u041d\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0435 \u043e\u0441\u0442\u0430\u043b\u0438\u0441\u044c \u0434\u0440\u0443\u0433\u0438\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u2014 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u043d\u0435 \u0443\u0434\u0430\u043b\u0451\u043d";
    static final String ERR_NO_ITEMS = "\u0412 \u0437\u0430\u043f\u0440\u043e\u0441\u0435 \u043d\u0435\u0442 \u0441\u043f\u0438\u0441\u043a\u0430 items";
    static final String ERR_BAD_REQUEST = "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441";

    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
    static final long CODE_LIFETIME_MS = 15 * 60 * 1000, MAX_BLOB = 64L * 1024 * 1024;
    static final String PASS = "changeit";
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom RNG = new SecureRandom();

    static int latest = 12, apkSize = 3_000_000;
    static long rate = 0;
    static byte[] apk;

    static class Account {
        final String email;
        final Set<String> tokens = new HashSet<>(), devices = new HashSet<>();
        final List<Object> items = new ArrayList<>();
        Account(String email) { this.email = email; }
    }

    record Pending(String code, long expiresAt) {}

    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    // Guarded by LOCK.
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Pending> pending = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = 443;
        Path tlsDir = Paths.get("target/stub-tls");
        try {
            for (int i = 0; i < args.length; i += 2) {
                String value = Objects.requireNonNull(i + 1 < args.length ? args[i + 1] : null, "value missing");
                switch (args[i]) {
                    case "--port" -> port = Integer.parseInt(value);
                    case "--tls-dir" -> tlsDir = Paths.get(value);
                    case "--latest" -> latest = Integer.parseInt(value);
                    case "--apk-size" -> apkSize = Integer.parseInt(value);
                    case "--rate" -> rate = Long.parseLong(value);
                    default -> throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("stub: " + e.getMessage() + "\nstub: usage: java stubs/StubServer.java [--port N]"
                    + " [--tls-dir DIR] [--latest N] [--apk-size BYTES] [--rate BYTES_PER_SEC]");
            System.exit(2);
        }
        apk = new byte[apkSize];
        new Random(20240601L).nextBytes(apk);
        SSLContext tls = sslContext(tlsDir);
        HttpsServer server = serve(port, tls);
        // "down" on standard input closes the port (the app then finds no server), "up" opens it
        // again; what the server holds stays.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("down") && server != null) {
                server.stop(0);
                server = null;
                say("down");
            } else if (line.trim().equals("up") && server == null) {
                server = serve(port, tls);
            }
        }
    }

    static HttpsServer serve(int port, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        say("listening on " + port);
        return server;
    }

    static void say(String line) {
        synchronized (OUT) {
            OUT.println("stub: " + line);
            OUT.flush();
        }
    }

    // Makes DIR/server.p12 (key + self-signed cert), DIR/server.crt (PEM) and DIR/trust.p12 unless present.
    static SSLContext sslContext(Path dir) throws Exception {
        Files.createDirectories(dir);
        String server = dir.resolve("server.p12").toString(), cert = dir.resolve("server.crt").toString();
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(Paths.get(server))) {
            say("creating TLS keys in " + dir);
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:speedtest.example,"
                            + "dns:updates.example,dns:coverage.example,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", server, "-storepass", PASS);
        }
        if (!Files.exists(trust)) {
            Files.deleteIfExists(Paths.get(cert));
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", server, "-storepass", PASS, "-file", cert);
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASS);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output.trim());
    }

    // ---- dispatch ----

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status;
        try {
            status = route(ex, method, path);
        } catch (HttpError e) {
            status = send(ex, e.status, Map.of("error", e.getMessage()));
        } catch (Exception | Error e) {  // Error too, e.g. a stack overflow on absurdly nested JSON
            if (ex.getResponseCode() == -1) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                say("error in " + method + " " + path + ":");
                trace.toString().lines().limit(20).forEach(StubServer::say);
                status = send(ex, 500, Map.of("error", "internal error: " + e));
            } else {  // the client went away in the middle of a body
                status = ex.getResponseCode();
                say(method + " " + path + " broken off: " + e);
            }
        } finally {
            ex.close();
        }
        say(method + " " + path + " -> " + status);
    }

    static int route(HttpExchange ex, String method, String path) throws IOException {
        switch (path) {
            case "/api/auth/request": allow(ex, "POST"); return authRequest(ex);
            case "/api/auth/verify": allow(ex, "POST"); return authVerify(ex);
            case "/api/auth/logout": allow(ex, "POST"); return logout(ex);
            case "/api/measurements":
                allow(ex, "GET", "POST");
                return method.equals("POST") ? addMeasurements(ex) : listMeasurements(ex);
            case "/api/device/forget": allow(ex, "POST"); return forget(ex);
            case "/api/blob": allow(ex, "GET"); return blob(ex);
            case "/api/blob-sink": allow(ex, "POST"); return blobSink(ex);
            case "/api/latest": allow(ex, "GET"); return latestInfo(ex);
        }
        if (!path.startsWith("/files/")) throw new HttpError(404, "not found");
        allow(ex, "GET");
        return file(ex, path.substring("/files/".length()));
    }

    static void allow(HttpExchange ex, String... methods) {
        if (List.of(methods).contains(ex.getRequestMethod())) return;
        ex.getResponseHeaders().set("Allow", String.join(", ", methods));
        throw new HttpError(405, "method not allowed");
    }

    // ---- auth and measurements ----

    static int authRequest(HttpExchange ex) throws IOException {
        String email = email(body(ex));
        String code = String.format("%06d", RNG.nextInt(1_000_000));
        synchronized (LOCK) {
            pending.put(email, new Pending(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        }
        say("code for " + email + ": " + code);
        return send(ex, 200, Map.of("sent", true));
    }

    static int authVerify(HttpExchange ex) throws IOException {
        Map<?, ?> body = body(ex);
        String email = email(body), code = String.valueOf(body.get("code")).trim();
        String token = hex(32), device = hex(16);
        synchronized (LOCK) {
            Pending p = pending.get(email);
            if (p == null || !p.code().equals(code) || System.currentTimeMillis() > p.expiresAt()) {
                throw new HttpError(401, ERR_CODE);
            }
            pending.remove(email);
            Account account = accounts.computeIfAbsent(email, Account::new);
            account.tokens.add(token);
            account.devices.add(device);
        }
        say("signed in " + email + ", device " + device);
        return send(ex, 200, object("token", token, "email", email, "enrollment", Map.of("deviceId", device)));
    }

    static int logout(HttpExchange ex) throws IOException {
        synchronized (LOCK) {
            String token = bearer(ex);
            Account account = byToken(token);
            if (account == null) throw new HttpError(401, ERR_NO_SESSION);
            account.tokens.remove(token);
        }
        return send(ex, 200, Map.of());
    }

    static int addMeasurements(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String device = ex.getRequestHeaders().getFirst("X-Device-Id"), email;
        List<?> items;
        int total;
        synchronized (LOCK) {
            Account account = byToken(bearer(ex));
            if (account == null) throw new HttpError(401, ERR_EXPIRED);
            if (!account.devices.contains(device)) throw new HttpError(403, ERR_DEVICE);
            if (!(parse(raw) instanceof Map<?, ?> m) || !(m.get("items") instanceof List<?> list)) {
                throw new HttpError(400, ERR_NO_ITEMS);
            }
            items = list;
            account.items.addAll(items);
            email = account.email;
            total = account.items.size();
        }
        say("stored " + items.size() + " measurement(s) for " + email + " (total " + total + ")");
        for (Object item : items) say("item " + Json.write(item));
        return send(ex, 200, Map.of("added", items.size()));
    }

    static int listMeasurements(HttpExchange ex) throws IOException {
        Map<String, Object> answer;
        synchronized (LOCK) {
            Account account = byToken(bearer(ex));
            if (account == null) throw new HttpError(401, ERR_EXPIRED);
            answer = object("email", account.email, "items", new ArrayList<>(account.items));
        }
        return send(ex, 200, answer);
    }

    // Unlinks the device (found by token, else by device id); deletes the account once no device is left.
    static int forget(HttpExchange ex) throws IOException {
        String token = bearer(ex), device = ex.getRequestHeaders().getFirst("X-Device-Id");
        Account account;
        int deleted = -1;
        synchronized (LOCK) {
            account = byToken(token);
            if (account == null && device != null) {
                account = accounts.values().stream().filter(a -> a.devices.contains(device)).findFirst().orElse(null);
            }
            if (account == null) throw new HttpError(401, ERR_EXPIRED);
            account.devices.remove(device);
            account.tokens.remove(token);
            if (account.devices.isEmpty()) {
                accounts.remove(account.email);
                deleted = account.items.size();
            }
        }
        if (deleted < 0) {
            say("device " + device + " unlinked from " + account.email);
            return send(ex, 409, Map.of("error", ERR_OTHER_DEVICES));
        }
        say("account " + account.email + " deleted");
        return send(ex, 200, Map.of("deleted", deleted));
    }

    static String email(Map<?, ?> body) {
        String email = body.get("email") instanceof String s ? s.trim().toLowerCase(Locale.ROOT) : "";
        if (!EMAIL.matcher(email).matches()) throw new HttpError(400, ERR_EMAIL);
        return email;
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    static Account byToken(String token) {
        return accounts.values().stream().filter(a -> a.tokens.contains(token)).findFirst().orElse(null);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- speed test ----

    static int blob(HttpExchange ex) throws IOException {
        String query = Objects.requireNonNullElse(ex.getRequestURI().getRawQuery(), "");
        Matcher m = Pattern.compile("(?:^|&)bytes=(-?\\d{1,18})(?:&|$)").matcher(query);
        if (!m.find()) throw new HttpError(400, "bytes=N is needed");
        long n = Math.max(0, Math.min(MAX_BLOB, Long.parseLong(m.group(1))));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, n == 0 ? -1 : n);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = n; left > 0; left -= chunk.length) {
                ThreadLocalRandom.current().nextBytes(chunk);
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
        return 200;
    }

    static int blobSink(HttpExchange ex) throws IOException {
        long received = ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        return send(ex, 200, Map.of("received", received));
    }

    // ---- updates ----

    static int latestInfo(HttpExchange ex) throws IOException {
        return send(ex, 200, object("versionCode", latest, "versionName", "1.0." + latest,
                "apk", "https://updates.example/files/daltator-1.0." + latest + ".apk", "size", apkSize));
    }

    // Serves the fake APK, honouring "Range: bytes=X-" (or X-Y) and the --rate throttle.
    static int file(HttpExchange ex, String name) throws IOException {
        if (!name.equals("daltator-1.0." + latest + ".apk")) throw new HttpError(404, "not found");
        int start = 0, end = apk.length - 1, status = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = RANGE.matcher(Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Range"), "").trim());
        if (m.matches()) {
            long from = Long.parseLong(m.group(1));
            long to = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            if (from >= apk.length || to < from) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                throw new HttpError(416, "range not satisfiable");
            }
            start = (int) from;
            end = (int) to;
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
        }
        int length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        long began = System.nanoTime();
        try (OutputStream out = ex.getResponseBody()) {
            for (int sent = 0; sent < length; ) {
                int n = Math.min(16 * 1024, length - sent);
                out.write(apk, start + sent, n);
                sent += n;
                if (rate <= 0) continue;
                out.flush();
                long due = sent * 1000L / rate - (System.nanoTime() - began) / 1_000_000;
                try {
                    if (due > 0) Thread.sleep(due);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
        return status;
    }

    // ---- HTTP and JSON helpers ----

    static Map<?, ?> body(HttpExchange ex) throws IOException {
        if (parse(ex.getRequestBody().readAllBytes()) instanceof Map<?, ?> m) return m;
        throw new HttpError(400, ERR_BAD_REQUEST + ": JSON object expected");
    }

    static Object parse(byte[] raw) {
        try {
            return Json.parse(new String(raw, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, ERR_BAD_REQUEST + ": " + e.getMessage());
        }
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static int send(HttpExchange ex, int status, Object json) {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try {
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException e) {
            say("could not answer: " + e);
        }
        return status;
    }

    // Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long (integers) or Double.
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            if (p.peek() != 0) throw p.fail("unexpected text");
            return value;
        }

        IllegalArgumentException fail(String what) { return new IllegalArgumentException(what + " at " + i); }

        char peek() {  // skips white space; 0 at the end
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        boolean take(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        void expect(char c) {
            if (!take(c)) throw fail("'" + c + "' expected");
        }

        Object value() {
            char c = peek();
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    if (peek() != '"') throw fail("key expected");
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do list.add(value()); while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw fail("value expected");
            i = m.end();
            if (m.group(1) == null && m.group(2) == null && m.group().length() < 19) return Long.parseLong(m.group());
            return Double.parseDouble(m.group());
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                } else if (i < s.length() && "\"\\/bfnrt".indexOf(s.charAt(i)) >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s.charAt(i++))));
                } else if (i + 5 <= s.length() && s.substring(i, i + 5).matches("u[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    throw fail("bad escape");
                }
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        static void write(Object value, StringBuilder sb) {
            if (value instanceof Map<?, ?> map) {
                sb.append('{');
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (value instanceof List<?> list) {
                sb.append('[');
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) sb.append(',');
                    write(list.get(k), sb);
                }
                sb.append(']');
            } else if (value instanceof String str) {
                sb.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (value instanceof Double d && !Double.isFinite(d)) {
                sb.append("null");
            } else {
                sb.append(value);  // null, Boolean, Integer, Long, Double
            }
        }
    }
}
