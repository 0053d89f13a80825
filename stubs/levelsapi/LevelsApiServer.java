package levelsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the CalviNex levels API server, on loopback: args PORT KEY CSV. Each request
 * reads the CSV (contract,live,price,strike,vol_gamma,oi_gamma) and computes each book's levels
 * from its gamma by strike.
 */
public final class LevelsApiServer {

    private static final String MONTH_YEAR = "[FGHJKMNQUVXZ]\\d{1,2}";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port, String key, Path csv) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/api/v1/", ex -> {
            try { answer(ex, key, csv); } finally { ex.close(); }
        });
        s.start();
        return s;
    }

    private static void answer(HttpExchange ex, String key, Path csv) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Bearer " + key)) {
            send(ex, 401, error(auth == null ? "no_key" : "bad_key", null));
            return;
        }
        Map<String, List<double[]>> rows = read(csv);
        Map<String, String> q = query(ex.getRequestURI().getQuery());
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/levels") && q.containsKey("symbols")) {
            JSONArray items = new JSONArray();
            for (String sym : q.get("symbols").split(",")) {
                String c = find(rows, sym);
                items.put(rows.containsKey(c) ? level(sym, c, rows.get(c)) : error(c, sym).put("symbol", sym));
            }
            send(ex, 200, new JSONObject().put("levels", items));
        } else if (path.endsWith("/gamma") && q.containsKey("symbol")) {
            String sym = q.get("symbol"), c = find(rows, sym);
            if (!rows.containsKey(c)) {
                send(ex, 404, error(c, sym));
                return;
            }
            int col = "oi".equals(q.get("book")) ? 3 : 2;
            JSONArray strikes = new JSONArray(), gamma = new JSONArray();
            for (double[] r : rows.get(c)) { strikes.put(r[1]); gamma.put(r[col]); }
            send(ex, 200, new JSONObject().put("symbol", sym).put("unit", col == 3 ? "oi_gamma" : "vol_gamma")
                    .put("strikes", strikes).put("gamma", gamma));
        } else {
            send(ex, 404, error("not_found", null));
        }
    }

    /** Rows by contract in file order, each {price, strike, vol, oi, live}, ascending by strike. */
    private static Map<String, List<double[]>> read(Path csv) throws IOException {
        Map<String, List<double[]>> rows = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(csv);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            if (f.length < 6) continue;
            double[] r = { Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                    Double.parseDouble(f[5]), Double.parseDouble(f[1]) };
            rows.computeIfAbsent(f[0].trim(), c -> new ArrayList<>()).add(r);
        }
        for (List<double[]> r : rows.values()) r.sort((a, b) -> Double.compare(a[1], b[1]));
        return rows;
    }

    /** The contract that serves sym: itself, or a root's first live contract; else the error code. */
    private static String find(Map<String, List<double[]>> rows, String sym) {
        String code = "unknown_symbol";
        for (Map.Entry<String, List<double[]>> e : rows.entrySet()) {
            String c = e.getKey();
            if (c.equals(sym) || c.startsWith(sym) && c.substring(sym.length()).matches(MONTH_YEAR)) {
                if (e.getValue().get(0)[4] == 1) return c;
                code = "not_live";
            }
        }
        return code;
    }

    private static JSONObject level(String sym, String c, List<double[]> rows) {
        JSONObject o = new JSONObject().put("symbol", sym).put("price", rows.get(0)[0])
                .put("vol", book(rows, 2)).put("oi", book(rows, 3));
        boolean vol = false;
        for (double[] r : rows) vol |= r[2] != 0;
        o.put("cadence_book", vol ? "vol" : "oi");
        if (c.matches(".+" + MONTH_YEAR)) o.put("contract", c);
        return o;
    }

    /** Call wall at the largest positive gamma, put wall at the most negative, flip where the
     *  running sum up the strikes changes sign. */
    private static JSONObject book(List<double[]> rows, int col) {
        JSONObject o = new JSONObject();
        double max = 0, min = 0, sum = 0, last = 0;
        for (double[] r : rows) {
            double g = r[col];
            if (g > max) { max = g; o.put("call_wall", r[1]); }
            if (g < min) { min = g; o.put("put_wall", r[1]); }
            sum += g;
            if (!o.has("flip") && sum * last < 0) o.put("flip", r[1]);
            if (sum != 0) last = sum;
        }
        return o;
    }

    private static JSONObject error(String code, String sym) {
        JSONObject e = new JSONObject().put("code", code).put("retry_after", 0);
        if (sym != null) e.put("message", sym + ": " + code.replace('_', ' '));
        return new JSONObject().put("error", e);
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q != null) for (String p : q.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, JSONObject o) throws IOException {
        String text = o.toString();
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(text.hashCode()) + "\"";
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 200) {
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
