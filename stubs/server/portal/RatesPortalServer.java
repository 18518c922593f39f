// Stand-in for the rates portal's API (api-mob.rates-portal.example), which can't be had here:
// a small HTTPS server on 127.0.0.1:443 that answers POST /v1/currency-cbrf/listing and
// POST /v3/news, computing each answer from the data files of its folder (rates.tsv, the rates
// history, and news.tsv). Its key and certificate are the build's target/stub.p12, which the
// tests' JVM also trusts (javax.net.ssl.trustStore); jdk.net.hosts.file points the portal's host
// names at 127.0.0.1.
package portal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RatesPortalServer implements AutoCloseable {
    private static final Pattern ITEMS = Pattern.compile("items\\(([^)]*)\\)\\s*\\{([^}]*)\\}");

    private final HttpsServer server;
    private final Path dataDir;
    /** The day whose rates are today's; null means the server's own date. */
    private final LocalDate today;

    private RatesPortalServer(Path dataDir, LocalDate today) throws Exception {
        this.dataDir = dataDir;
        this.today = today;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/currency-cbrf/listing", exchange -> answer(exchange, true));
        server.createContext("/v3/news", exchange -> answer(exchange, false));
        server.start();
    }

    /** Serves the data files of dataDir; today null means the server's own date. */
    public static RatesPortalServer start(Path dataDir, LocalDate today) throws Exception {
        return new RatesPortalServer(dataDir, today);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean listing) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            body = listing ? listing(request) : news(request);
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
            status = 400;
            body = error(e.getMessage());
        } catch (NoSuchElementException e) {
            status = 404;
            body = error(e.getMessage());
        } catch (IOException e) {
            status = 500;
            body = error("data unavailable: " + e.getMessage());
        }
        byte[] bytes = new GsonBuilder().serializeNulls().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /** Each currency's rate of the newest day not after today, its change from the day before, and the next day's rate. */
    private JsonObject listing(JsonObject request) throws IOException {
        if (!"assoc".equals(request.get("typeListing").getAsString())) {
            throw new IllegalArgumentException("only typeListing assoc is served");
        }
        LocalDate day = today != null ? today : LocalDate.now();
        Map<String, TreeMap<LocalDate, String[]>> history = new LinkedHashMap<>();
        for (String[] row : read("rates.tsv")) {
            history.computeIfAbsent(row[1], k -> new TreeMap<>()).put(LocalDate.parse(row[0]), row);
        }
        JsonObject currencies = new JsonObject();
        for (Map.Entry<String, TreeMap<LocalDate, String[]>> entry : history.entrySet()) {
            Map.Entry<LocalDate, String[]> current = entry.getValue().floorEntry(day);
            if (current == null) {
                continue;
            }
            BigDecimal rate = new BigDecimal(current.getValue()[3]);
            Map.Entry<LocalDate, String[]> previous = entry.getValue().lowerEntry(current.getKey());
            Map.Entry<LocalDate, String[]> next = entry.getValue().higherEntry(day);
            JsonObject currency = new JsonObject();
            currency.addProperty("iname", entry.getKey());
            currency.addProperty("multiplier", current.getValue()[2]);
            currency.addProperty("rate", rate.toPlainString());
            currency.addProperty("change", (previous == null ? BigDecimal.ZERO.setScale(rate.scale())
                    : rate.subtract(new BigDecimal(previous.getValue()[3]))).toPlainString());
            currency.add("next_rate", next == null ? JsonNull.INSTANCE : new JsonPrimitive(next.getValue()[3]));
            currencies.add(entry.getKey(), currency);
        }
        if (currencies.size() == 0) {
            throw new NoSuchElementException("no rates on or before " + day);
        }
        JsonObject answer = new JsonObject();
        answer.add("currencies", currencies);
        return answer;
    }

    /** The items of one category published by dateEnd, in the asked order, at most limit of them, with the asked fields. */
    private JsonObject news(JsonObject request) throws IOException {
        Matcher items = ITEMS.matcher(request.get("query").getAsString());
        if (!items.find()) {
            throw new IllegalArgumentException("query asks for no news items");
        }
        Map<String, String> args = new LinkedHashMap<>();
        for (String arg : items.group(1).split(",")) {
            String[] pair = arg.split(":", 2);
            args.put(pair[0].trim(), pair[1].trim().replace("\"", ""));
        }
        String order = args.getOrDefault("order", "-published_at");
        String orderField = order.replaceFirst("^-", "");
        long dateEnd = Long.parseLong(args.getOrDefault("dateEnd", String.valueOf(Long.MAX_VALUE)));
        List<String[]> rows = read("news.tsv");
        List<String> columns = List.of("id", "slug", "title", "link", "category", "published_at");
        int orderColumn = columns.indexOf(orderField);
        if (orderColumn < 0) {
            throw new IllegalArgumentException("unknown order field " + orderField);
        }
        List<String[]> kept = new ArrayList<>();
        for (String[] row : rows) {
            if (row[4].equals(args.get("categoryId")) && Long.parseLong(row[5]) <= dateEnd) {
                kept.add(row);
            }
        }
        Comparator<String[]> byField = Comparator.comparingLong(row -> Long.parseLong(row[orderColumn]));
        kept.sort(order.startsWith("-") ? byField.reversed() : byField);
        JsonArray list = new JsonArray();
        for (String[] row : kept.subList(0, Math.min(kept.size(), Integer.parseInt(args.getOrDefault("limit", "10"))))) {
            JsonObject item = new JsonObject();
            for (String field : items.group(2).split(",")) {
                int column = columns.indexOf(field.trim());
                if (column < 0) {
                    throw new IllegalArgumentException("unknown field " + field.trim());
                }
                item.addProperty(field.trim(), row[column]);
            }
            list.add(item);
        }
        JsonObject news = new JsonObject();
        news.add("items", list);
        JsonObject data = new JsonObject();
        data.add("news", news);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /** The rows of a tab-separated data file, its header left out. */
    private List<String[]> read(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            rows.add(line.split("\t"));
        }
        return rows.subList(1, rows.size());
    }
}
