/*
 * Stand-in for the browser maker's service server, which cannot be had. JDK only; run from the
 * project root with
 *
 *     java stubs/service/ServiceStandIn.java [port] [dataFile] [pagesDir]
 *
 * (defaults 8765, stubs/service/service-data.txt, stubs/service/pages). It listens on 127.0.0.1,
 * the browser's default service address http://127.0.0.1:8765/, and answers:
 *
 *   POST /startup   version, lang, counters: logs the usage counters and replies with a
 *                   LiteResponse (home-page items and start page of that language, the update
 *                   offer when the data file names a newer version than the one sent, and the
 *                   account named by the request's "account" cookie with its news counts)
 *   GET  /update    ?ver=&lang=&platform=: LiteResponse with the update offer, or none
 *   GET  /check     the network check: a LiteResponse with errorCode 0
 *   GET  /connect   ?name=&lang=: connects the account of that name (sets the cookie) and shows
 *                   the connect page
 *   GET  /search    ?q=&type=&ch=&lang=: the search page showing the query it got
 *   GET  /share     ?title=&addr=&lang=: the share page showing what is shared
 *   GET  /pages/<en|id>/<name>.html: a page of the pages folder
 *
 * Replies are built per request from the data file (read again on every request) in the tagged
 * binary format of src/main/java/unnamed/DataReader.java, fields in ascending tag order. In pages,
 * "@/" stands for this service's address and {name} for the request parameter of that name
 * (HTML-escaped); a line starting with {?name} is kept only when that parameter is not empty.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStandIn {
    // LiteResponse field tags.
    static final int URL = 52, PAYLOAD = 83, MODE = 98, HINT = 100, HOME_ITEMS = 115, FLAGS = 116,
            ACCOUNT = 117, ERROR_CODE = 119;
    static final int ENGLISH = 1, INDONESIAN = 11;
    static final Pattern PAGE = Pattern.compile("/pages/(en|id)/([a-z0-9_-]+)\\.html");
    static final Pattern PARAM = Pattern.compile("\\{(\\??)([a-z]+)\\}");

    static Path dataFile;
    static Path pagesDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/service/service-data.txt");
        pagesDir = Paths.get(args.length > 2 ? args[2] : "stubs/service/pages");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ServiceStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("listening on http://127.0.0.1:" + port + "/, data " + dataFile + ", pages " + pagesDir);
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.ISO_8859_1)));
            }
            log(exchange.getRequestMethod() + " " + path + " " + params);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Map<String, String> data = readData();
            int language = parseInt(params.get("lang"), ENGLISH);
            Matcher page = PAGE.matcher(path);
            if (path.equals("/startup")) {
                logCounters(params.get("counters"));
                Map<Integer, Object> reply = updateOffer(data, params.get("version"), language, base);
                if (reply.get(ERROR_CODE).equals(0)) {
                    addHomeData(reply, data, language, base);
                    addAccount(reply, data, exchange.getRequestHeaders().getFirst("Cookie"));
                }
                send(exchange, 200, "application/octet-stream", encode(reply));
            } else if (path.equals("/update")) {
                send(exchange, 200, "application/octet-stream",
                        encode(updateOffer(data, params.get("ver"), language, base)));
            } else if (path.equals("/check")) {
                Map<Integer, Object> reply = new TreeMap<>();
                reply.put(ERROR_CODE, 0);
                send(exchange, 200, "application/octet-stream", encode(reply));
            } else if (path.equals("/connect")) {
                String name = params.getOrDefault("name", "").trim();
                if (!name.isEmpty()) {
                    exchange.getResponseHeaders().add("Set-Cookie", "account="
                            + URLEncoder.encode(name, StandardCharsets.UTF_8) + "; Path=/");
                }
                sendPage(exchange, language == INDONESIAN ? "id" : "en", "connect", params, base);
            } else if (path.equals("/search") || path.equals("/share")) {
                sendPage(exchange, language == INDONESIAN ? "id" : "en", path.substring(1), params,
                        base);
            } else if (page.matches()) {
                sendPage(exchange, page.group(1), page.group(2), params, base);
            } else {
                send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("failed: " + e);
            try {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** Fields 52/98/100 when the data file's version is newer than the client's; 119 is 1 when
     *  the client sent no version. */
    static Map<Integer, Object> updateOffer(Map<String, String> data, String clientVersion,
            int language, String base) {
        Map<Integer, Object> reply = new TreeMap<>();
        if (clientVersion == null || clientVersion.isEmpty()) {
            reply.put(ERROR_CODE, 1);
            return reply;
        }
        String latest = data.getOrDefault("version", "");
        if (compareVersions(latest, clientVersion) > 0) {
            reply.put(URL, withBase(data.getOrDefault("url", ""), base)
                    .replace("{lang}", language == INDONESIAN ? "id" : "en"));
            reply.put(MODE, "1".equals(data.get("forced")) ? 1 : 0);
            String hint = data.getOrDefault("hint." + language, data.get("hint." + ENGLISH));
            if (hint != null) {
                reply.put(HINT, hint.replace("{version}", latest));
            }
            log("offering version " + latest + " to client " + clientVersion);
        }
        reply.put(ERROR_CODE, 0);
        return reply;
    }

    /** Home-page items home.<language>.<key>=label|address as markup blocks keyed by number,
     *  and the start page they go into. */
    static void addHomeData(Map<Integer, Object> reply, Map<String, String> data, int language,
            String base) {
        String prefix = "home." + language + ".";
        Map<Integer, byte[]> items = new TreeMap<>();
        String start = "<html>\n<head><title>" + escape(data.getOrDefault("title." + language, ""))
                + "</title></head>\n<body>\n</body>\n</html>\n";
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            String value = entry.getValue();
            int bar = value.indexOf('|');
            String block = bar < 0 ? "<p>" + escape(value) + "</p>\n"
                    : "<p><a href=\"" + escape(withBase(value.substring(bar + 1).trim(), base))
                    + "\">" + escape(value.substring(0, bar).trim()) + "</a></p>\n";
            items.put(parseInt(entry.getKey().substring(prefix.length()), 0),
                    block.getBytes(StandardCharsets.UTF_8));
        }
        if (items.isEmpty()) {
            return;
        }
        reply.put(PAYLOAD, start.getBytes(StandardCharsets.UTF_8));
        reply.put(HOME_ITEMS, items);
        reply.put(FLAGS, parseInt(data.get("home.flags"), 0));
    }

    /** The account of the cookie "account" and its news counts account.messages/feeds/photos. */
    static void addAccount(Map<Integer, Object> reply, Map<String, String> data, String cookies) {
        Matcher m = Pattern.compile("(?:^|;)\\s*account=([^;]*)")
                .matcher(cookies == null ? "" : cookies);
        if (m.find() && !decode(m.group(1)).isEmpty()) {
            Map<String, String> account = new TreeMap<>();
            account.put("name", decode(m.group(1)));
            for (String news : new String[] {"messages", "feeds", "photos"}) {
                account.put(news, data.getOrDefault("account." + news, "0"));
            }
            reply.put(ACCOUNT, account);
        }
    }

    static void logCounters(String counters) {
        if (counters == null || counters.isEmpty()) {
            log("usage counters: none");
            return;
        }
        for (String pair : counters.split("&")) {
            log("usage counter " + pair);
        }
    }

    static void sendPage(HttpExchange exchange, String folder, String name,
            Map<String, String> params, String base) throws IOException {
        Path file = pagesDir.resolve(folder).resolve(name + ".html");
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such page\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            Matcher m = PARAM.matcher(line);
            if (m.lookingAt() && !m.group(1).isEmpty()) {
                if (params.getOrDefault(m.group(2), "").isEmpty()) {
                    continue;
                }
                line = line.substring(m.end());
            }
            m = PARAM.matcher(withBase(line, base));
            StringBuffer filled = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(filled,
                        Matcher.quoteReplacement(escape(params.getOrDefault(m.group(2), ""))));
            }
            out.append(m.appendTail(filled)).append('\n');
        }
        send(exchange, 200, "text/html; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The fields in tag order: tag:u8 type:u8 value, as DataReader reads them. */
    static byte[] encode(Map<Integer, Object> fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<Integer, Object> field : new TreeMap<>(fields).entrySet()) {
            writeField(out, field.getKey(), field.getValue());
        }
        return bytes.toByteArray();
    }

    static void writeField(DataOutputStream out, int tag, Object value) throws IOException {
        out.writeByte(tag);
        if (value instanceof Integer) {
            out.writeByte(2);
            out.writeInt((Integer) value);
        } else if (value instanceof String || value instanceof byte[]) {
            byte[] block = value instanceof String
                    ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            out.writeByte(value instanceof String ? 4 : 5);
            out.writeInt(block.length);
            out.write(block);
        } else {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(7);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeField(out, 0, entry.getKey());
                writeField(out, 1, entry.getValue());
            }
        }
    }

    static Map<String, String> readData() throws IOException {
        Map<String, String> data = new HashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (!line.startsWith("#") && equals > 0) {
                data.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        return data;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return form;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Compares dotted versions number by number; a missing number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = parseInt(i < x.length ? x[i] : "0", 0) - parseInt(i < y.length ? y[i] : "0", 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String withBase(String text, String base) {
        return text.replace("@/", base);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void log(String message) {
        System.out.println("[service] " + message);
    }
}
