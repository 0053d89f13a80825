/*
 * Builds the levels API's request URLs, reads its JSON replies, and holds the static rules a
 * poller and a chart study apply around them, with no shared state. A caller builds a URL with
 * levelsUrl or gammaUrl, fetches it, and passes the status, body and Retry-After header to
 * interpretLevels or interpretGamma. These turn every outcome into an Answer: served data, a 304,
 * or a coded failure with a fatal flag and a retry delay. The polling rules use that Answer to
 * pick the next delay, to fall back from a contract to its root, and to judge staleness. The
 * symbol and text helpers work out what the chart asks for and what it shows.
 */
package com.calvinex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the feed and the study share: the API's URLs and replies, the polling rules, and the
 * symbol, contract and texts shown for a chart.
 */
final class CalviNexCore {

    // ROOT + month code + 1- or 2-digit year, e.g. ESZ26, NQH7.
    private static final Pattern CONTRACT = Pattern.compile("([A-Z0-9]+?)([FGHJKMNQUVXZ])(\\d{1,2})");

    private CalviNexCore() {}

    /** One book's levels; NaN where the reply lacks one. */
    static final class Book {
        final double flip, callWall, putWall;

        Book(JSONObject o) {
            flip = o.optDouble("flip", Double.NaN);
            callWall = o.optDouble("call_wall", Double.NaN);
            putWall = o.optDouble("put_wall", Double.NaN);
        }
    }

    /** One symbol's levels as served. */
    static final class Level {
        final String contract;      // null for non-futures
        final double price;
        final String cadenceBook;   // "vol" or "oi": the book the gamma profile follows
        final Book vol, oi;         // oi may be null

        Level(JSONObject o) {
            contract = o.optString("contract", null);
            price = o.optDouble("price", Double.NaN);
            cadenceBook = o.optString("cadence_book", "vol");
            // optJSONObject with a default means vol is never null; a reply without "vol" gives a
            // Book whose three levels are NaN.
            vol = new Book(o.optJSONObject("vol", new JSONObject()));
            JSONObject b = o.optJSONObject("oi");
            oi = b == null ? null : new Book(b);
        }
    }

    /** Gamma by strike, strikes ascending. */
    static final class Gamma {
        final double[] strikes, gamma;
        final String unit;

        Gamma(JSONObject o) {
            // getJSONArray throws JSONException when either array is missing; interpretGamma
            // catches it as a RuntimeException and turns it into bad_reply.
            strikes = doubles(o.getJSONArray("strikes"));
            gamma = doubles(o.getJSONArray("gamma"));
            if (strikes.length != gamma.length) throw new JSONException("strikes and gamma differ in length");
            unit = o.optString("unit", "");
        }

        private static double[] doubles(JSONArray a) {
            double[] d = new double[a.length()];
            for (int k = 0; k < d.length; k++) d[k] = a.getDouble(k);
            return d;
        }
    }

    /** One reply read for one symbol: served, unchanged (304) or failed. */
    static final class Answer {
        /**
         * ok comes with level or gamma set; notModified stands alone; otherwise code and text
         * describe the failure, and fatal makes nextDelaySeconds wait the full 300 s.
         */
        boolean ok, notModified, fatal;
        int retryAfterS;
        String code, text;
        Level level;
        Gamma gamma;
    }

    // ---- requests ----

    private static String base() {
        // The system property overrides the default base URL.
        return System.getProperty("calvinex.api", "https://levels-api.example/api/v1");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Each symbol is encoded on its own, and the encoded symbols are joined with literal commas.
     * The reply's "levels" array is read by position k, so this order must match the k passed to
     * interpretLevels.
     */
    static String levelsUrl(List<String> syms) {
        List<String> e = new ArrayList<>();
        for (String s : syms) e.add(enc(s));
        return base() + "/levels?symbols=" + String.join(",", e);
    }

    static String gammaUrl(String sym, boolean oi) {
        return base() + "/gamma?symbol=" + enc(sym) + (oi ? "&book=oi" : "");
    }

    // ---- replies ----

    /** The k-th symbol's answer in a levels reply. */
    static Answer interpretLevels(int status, String body, String retryAfter, int k) {
        // A 304 or non-200 status covers the whole reply, so k is not used and every symbol gets
        // the same answer.
        if (status == 304) return notModified();
        if (status != 200) return failure(status, body, retryAfter);
        try {
            // optJSONObject(k) gives null when k is past the end of the array or the entry is not
            // an object.
            JSONObject item = new JSONObject(body).getJSONArray("levels").optJSONObject(k);
            if (item == null) return badReply();
            JSONObject e = item.optJSONObject("error");
            if (e == null) {
                Answer a = new Answer();
                a.ok = true;
                a.level = new Level(item);
                return a;
            }
            Answer a = error(e);
            // Only an item-level unknown_symbol is fatal, but shouldFallBack still retries such a
            // contract as its root.
            a.fatal = "unknown_symbol".equals(a.code);
            // The per-item delay comes from the body's retry_after, not from the header.
            a.retryAfterS = e.optInt("retry_after", 0);
            return a;
        } catch (RuntimeException e) {
            return badReply();
        }
    }

    static Answer interpretGamma(int status, String body, String retryAfter) {
        if (status == 304) return notModified();
        if (status != 200) return failure(status, body, retryAfter);
        try {
            Answer a = new Answer();
            a.gamma = new Gamma(new JSONObject(body));
            a.ok = true;
            return a;
        } catch (RuntimeException e) {
            return badReply();
        }
    }

    private static Answer notModified() {
        Answer a = new Answer();
        a.notModified = true;
        return a;
    }

    private static Answer badReply() {
        Answer a = new Answer();
        a.code = "bad_reply";
        a.text = "bad reply";
        return a;
    }

    private static Answer error(JSONObject e) {
        Answer a = new Answer();
        a.code = e.optString("code", "error");
        a.text = e.optString("message", a.code);
        return a;
    }

    /** A failure of the whole reply, the same for every symbol in it. */
    private static Answer failure(int status, String body, String retryAfter) {
        Answer a;
        // Status 0 is taken as no connection at all, so no body is read.
        if (status == 0) {
            a = new Answer();
            a.code = "no_connection";
            a.text = "no connection";
        } else {
            JSONObject e = null;
            // Any parse failure leaves e null, and the reply falls back to an http_<status> code
            // such as http_500.
            try { e = new JSONObject(body).optJSONObject("error"); } catch (RuntimeException ignored) {}
            if (e != null) {
                a = error(e);
            } else {
                a = new Answer();
                a.code = "http_" + status;
                a.text = "HTTP " + status;
            }
        }
        // Only 401 and 403 are fatal here, whatever error code the body carries.
        a.fatal = status == 401 || status == 403;
        // Retry-After is read only as whole seconds; a date form or other text throws
        // NumberFormatException and leaves 0.
        try { a.retryAfterS = retryAfter == null ? 0 : Integer.parseInt(retryAfter.trim()); }
        catch (NumberFormatException ignored) {}
        return a;
    }

    // ---- polling rules ----

    /** A contract with no live levels is asked again as its root. */
    static boolean shouldFallBack(String asked, Answer a) {
        // root(asked) != null holds only when asked has contract form, so plain symbols never fall
        // back.
        return ("not_live".equals(a.code) || "unknown_symbol".equals(a.code)) && root(asked) != null;
    }

    static String effectiveSymbol(String s, long nowMs, long notLiveUntilMs) {
        String r = root(s);
        // While nowMs is before notLiveUntilMs a contract is asked as its root, e.g. ESZ26 as ES;
        // afterwards the contract itself is asked again.
        return nowMs < notLiveUntilMs && r != null ? r : s;
    }

    private static String root(String s) {
        Matcher m = CONTRACT.matcher(s);
        // The lazy root takes the shortest prefix that still lets the rest match: for NQH7 the
        // prefix N fails because H is not a digit, so the result is NQ. SPX has no month and
        // digits, so it gives null.
        return m.matches() ? m.group(1) : null;
    }

    static int nextDelaySeconds(int base, int failures, int retryAfterS, boolean fatal) {
        // Backoff doubles per failure and is capped at 300 s. The shift is done in long with its
        // exponent capped at 20, so it cannot overflow. With base 5, 3 failures give 40; 7
        // failures give 640, capped to 300.
        long d = fatal ? 300 : Math.min(300, (long) base << Math.min(failures, 20));
        // Retry-After can raise the delay, even above 300, but never lower it.
        return (int) Math.max(d, retryAfterS);
    }

    static int gammaIntervalSeconds(String cadenceBook, int poll) {
        // The OI book refreshes every 300 s; otherwise the clamped poll is used, never below 30:
        // poll 10 gives 30, 60 gives 60, 1000 gives 300.
        return "oi".equals(cadenceBook) ? 300 : Math.max(30, clampPoll(poll));
    }

    /** Into the poll setting's bounds. */
    static int clampPoll(int s) {
        return Math.max(3, Math.min(300, s));
    }

    static double ageSeconds(Level level, long atMs, long nowMs) {
        // NaN when there is no level yet; otherwise milliseconds become seconds.
        return level == null ? Double.NaN : (nowMs - atMs) / 1000.0;
    }

    /** Older than three poll intervals. */
    static boolean isStale(Level level, double age, int poll) {
        // With poll 5, levels turn stale after 15 s; a NaN age never compares greater, so it is
        // never stale.
        return level != null && age > 3.0 * clampPoll(poll);
    }

    // ---- the chart's symbol ----

    static String resolveSymbol(String override, String underlying, String symbol) {
        // The first non-blank of override, underlying and symbol wins. It is trimmed and
        // upper-cased with Locale.ROOT, and one leading slash is dropped: "/esz26 " gives ESZ26.
        for (String s : new String[] { override, underlying, symbol }) {
            if (s == null || s.isBlank()) continue;
            s = s.trim().toUpperCase(Locale.ROOT);
            return s.startsWith("/") ? s.substring(1) : s;
        }
        return "";
    }

    /** The chart symbol as a contract in ESZ26 form, null when it is none. */
    static String chartContract(String symbol, int year) {
        Matcher m = CONTRACT.matcher(resolveSymbol(symbol, null, null));
        if (!m.matches()) return null;
        int y = Integer.parseInt(m.group(3));
        // A one-digit year is taken in the decade of `year`.
        if (m.group(3).length() == 1) y += year / 10 % 10 * 10;
        return m.group(1) + m.group(2) + String.format(Locale.ROOT, "%02d", y);
    }

    static String requestSymbol(String override, String underlying, String symbol, String contract) {
        // An override wins and is sent as resolved, not rewritten into contract form.
        if (override != null && !override.isBlank()) return resolveSymbol(override, null, null);
        return contract != null ? contract : resolveSymbol(null, underlying, symbol);
    }

    static String contractWarning(String chart, String levels, LocalDate today) {
        if (chart == null || levels == null) return null;
        String c = chartContract(chart, today.getYear()), l = chartContract(levels, today.getYear());
        // Both sides are normalised first, so in 2026 a chart ESZ6 and levels ESZ26 match; symbols
        // that are not contracts are compared as given.
        if ((c == null ? chart : c).equals(l == null ? levels : l)) return null;
        return "levels from " + levels + ", chart " + chart;
    }

    // ---- texts ----

    static String statusLine(String sym, Level level, double age, String error, boolean fatal) {
        // E.g. "CalviNex | ES | ESZ26 12s ago | no connection (retrying)"; the suffix is left off
        // when the error is fatal.
        StringBuilder b = new StringBuilder("CalviNex | ").append(sym).append(" | ");
        if (level == null) {
            b.append("waiting");
        } else {
            if (level.contract != null) b.append(level.contract).append(' ');
            b.append(Math.round(age)).append("s ago");
        }
        if (error != null) b.append(" | ").append(error).append(fatal ? "" : " (retrying)");
        return b.toString();
    }

    /** e.g. "call wall 6100", "OI flip 5987.5". */
    static String levelLabel(String name, double value, boolean oi) {
        // Rounds half up to two places, then drops trailing zeros; toPlainString avoids exponent
        // form, so 6100.0 gives 6100, not 6.1E+3. The value must be finite, because
        // BigDecimal.valueOf throws NumberFormatException for the NaN that Book uses for absent
        // levels.
        String v = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
        return (oi ? "OI " : "") + name + " " + v;
    }
}
