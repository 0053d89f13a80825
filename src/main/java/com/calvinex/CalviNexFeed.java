package com.calvinex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared, subscription-refcounted polling per API key: all subscriptions on the same key
 * share one feed and one polling thread.
 */
public final class CalviNexFeed {

    public interface Listener { void onUpdate(); }

    /** Immutable per-symbol state. */
    public static final class Snapshot {
        public final String sym;
        public final CalviNexCore.Level level;
        public final long levelAtMs;            // when `level` was last confirmed (local clock)
        public final CalviNexCore.Gamma gamma;
        public final String error;              // last poll error text, null if none
        public final boolean errorFatal;        // whether the last error is fatal
        public final long updatedMs;            // last state change, levels or gamma

        Snapshot(String sym, CalviNexCore.Level level, long levelAtMs, CalviNexCore.Gamma gamma,
                 String error, boolean errorFatal, long updatedMs) {
            this.sym = sym; this.level = level; this.levelAtMs = levelAtMs; this.gamma = gamma;
            this.error = error; this.errorFatal = errorFatal; this.updatedMs = updatedMs;
        }

        public double ageSeconds(long nowMs) {
            return CalviNexCore.ageSeconds(level, levelAtMs, nowMs);
        }
    }

    public static final class Subscription implements AutoCloseable {
        private final CalviNexFeed feed;
        public final String sym;
        public final Object owner;
        final int pollSeconds;
        final boolean wantGamma;
        final Listener listener;
        private volatile boolean closed;
        Subscription(CalviNexFeed feed, String sym, int pollSeconds, boolean wantGamma,
                     Listener listener, Object owner) {
            this.feed = feed; this.sym = sym; this.pollSeconds = pollSeconds;
            this.wantGamma = wantGamma; this.listener = listener; this.owner = owner;
        }
        public Snapshot snapshot() { return feed.snapshot(sym); }
        /** True when an equivalent call can reuse this subscription (same key, sym, interval
         *  and gamma demand, and not yet closed). */
        public boolean matches(String key, String s, int poll, boolean gamma) {
            // feed.key is the trimmed key, so key must be passed trimmed to match.
            return !closed && feed.key.equals(key) && sym.equals(s)
                    && pollSeconds == poll && wantGamma == gamma;
        }
        @Override public void close() {
            // A repeated close() on the same subscription does nothing.
            if (closed) return;
            closed = true;
            feed.remove(this);
        }
    }

    private static final Map<String, CalviNexFeed> FEEDS = new HashMap<>();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    public static Subscription subscribe(String apiKey, String sym, int pollSeconds,
                                         boolean wantGamma, Listener listener, Object owner) {
        // A null key becomes the empty key. Such a feed never contacts the network, because get()
        // answers with a 401.
        String key = apiKey == null ? "" : apiKey.trim();
        synchronized (FEEDS) {
            CalviNexFeed f = FEEDS.get(key);
            if (f == null) {
                f = new CalviNexFeed(key);
                FEEDS.put(key, f);
            }
            Subscription s = new Subscription(f, sym,
                    CalviNexCore.clampPoll(pollSeconds), wantGamma, listener, owner);
            f.add(s);
            return s;
        }
    }

    private static final class SymState {
        Snapshot snap;
        String gammaEtag;
        long nextGammaMs;
        int gammaFailures;
        // Until this local-clock deadline, requests use the fallback symbol.
        long notLiveUntilMs;
        // The effective query symbol last used, so a change can drop the gamma ETag.
        String asked;
    }

    private final String key;
    private final List<Subscription> subs = new ArrayList<>();
    private final Map<String, SymState> state = new LinkedHashMap<>();
    private Thread thread;
    private String levelsEtag, levelsEtagFor;
    private int levelFailures;
    private long nextLevelsMs;

    private CalviNexFeed(String key) { this.key = key; }

    private synchronized void add(Subscription s) {
        subs.add(s);
        SymState st = state.get(s.sym);
        if (st == null) {
            st = new SymState();
            st.snap = new Snapshot(s.sym, null, 0, null, null, false, System.currentTimeMillis());
            state.put(s.sym, st);
            // A new symbol polls levels promptly, unless levels are backing off.
            if (levelFailures == 0) nextLevelsMs = Math.min(nextLevelsMs, System.currentTimeMillis());
        }
        // Late gamma consumer: poll gamma now, unless gamma is backing off after failures.
        if (s.wantGamma && st.snap.gamma == null && st.gammaFailures == 0) st.nextGammaMs = 0;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this::run, "CalviNex feed");
            thread.setDaemon(true);
            thread.start();
        }
        // This wakes the polling thread so it recomputes its wake time.
        notifyAll();
    }

    // Lock order is FEEDS before this, matching subscribe, so FEEDS is never acquired
    // under the instance lock. The feed is dropped from FEEDS once its last subscription
    // closes, re-checked under both locks.
    private void remove(Subscription s) {
        synchronized (FEEDS) {
            synchronized (this) {
                subs.remove(s);
                boolean used = false;
                for (Subscription o : subs) {
                    if (o.sym.equals(s.sym)) { used = true; break; }
                }
                // Per-symbol state is dropped only when no other subscription uses the symbol.
                // This discards its snapshot and ETags.
                if (!used) state.remove(s.sym);
                // The feed is unregistered only if it is still the one stored for its key.
                if (subs.isEmpty() && FEEDS.get(key) == this) FEEDS.remove(key);
                notifyAll();
            }
        }
    }

    synchronized Snapshot snapshot(String sym) {
        SymState st = state.get(sym);
        // An unknown symbol gets an empty snapshot with updatedMs 0.
        return st == null ? new Snapshot(sym, null, 0, null, null, false, 0) : st.snap;
    }

    private synchronized boolean wantsGamma(String sym) {
        for (Subscription s : subs) if (s.wantGamma && s.sym.equals(sym)) return true;
        return false;
    }

    // ---- poll loop ----

    private void run() {
        while (true) {
            long now = System.currentTimeMillis();
            List<String> syms;
            boolean levelsDue;
            synchronized (this) {
                // Clearing thread while holding the lock lets a later add() see no live thread and
                // start a new one.
                if (subs.isEmpty()) { thread = null; return; }
                syms = new ArrayList<>(state.keySet());
                // The thread wakes at the earliest levels or gamma deadline. Gamma deadlines count
                // only for symbols some subscription still wants gamma for.
                long wake = nextLevelsMs;
                for (String s : syms) {
                    // wantsGamma takes the same lock again, which is allowed because Java monitors
                    // are reentrant.
                    if (wantsGamma(s)) wake = Math.min(wake, state.get(s).nextGammaMs);
                }
                if (wake > now) {
                    // The wait is capped at one minute, and add() and remove() call notifyAll, so
                    // changed deadlines are picked up without waiting out a stale one.
                    try { wait(Math.min(wake - now, 60000)); }
                    catch (InterruptedException e) { thread = null; return; }
                    continue;
                }
                // When false, only a gamma deadline woke the loop, so no levels request is sent.
                levelsDue = now >= nextLevelsMs;
            }
            try {
                // A levels request takes 20 symbols; more go in further requests.
                for (int i = 0; levelsDue && i < syms.size(); i += 20)
                    pollLevels(syms.subList(i, Math.min(i + 20, syms.size())));
                for (String s : syms) {
                    SymState st;
                    // The state may have been removed since syms was copied. A null here skips the
                    // symbol.
                    synchronized (this) { st = state.get(s); }
                    if (st != null && wantsGamma(s)
                            && System.currentTimeMillis() >= st.nextGammaMs) {
                        pollGamma(s, st);
                    }
                }
            } catch (RuntimeException e) {
                // Keep the loop alive; retry level polling in two minutes.
                synchronized (this) { nextLevelsMs = System.currentTimeMillis() + 120_000; }
            }
        }
    }

    private static final class Reply {
        int status;
        String body, etag, retryAfter;
    }

    private Reply get(String url, String etag) {
        Reply r = new Reply();
        if (key.isEmpty()) {
            r.status = 401;
            r.body = "{\"error\":{\"code\":\"no_key\"}}";
            return r;
        }
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bearer " + key)
                    .header("Accept", "application/json")
                    .header("User-Agent", "CalviNex-MotiveWave/1.0")
                    .GET();
            if (etag != null) b.header("If-None-Match", etag);
            HttpResponse<String> resp = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            r.status = resp.statusCode();
            r.body = resp.body();
            r.etag = resp.headers().firstValue("ETag").orElse(null);
            r.retryAfter = resp.headers().firstValue("Retry-After").orElse(null);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the next wait() in run() throws at once and the
            // polling thread exits.
            Thread.currentThread().interrupt();
            r.status = 0;  // treated as a transport error
        } catch (Exception e) {
            r.status = 0;
        }
        return r;
    }

    private void pollLevels(List<String> all) {
        if (all.isEmpty()) return;
        // At most the first 20 symbols go into one levels request.
        List<String> syms = all.size() > 20 ? all.subList(0, 20) : all;
        // Resolve the effective query symbols; a changed symbol drops its gamma ETag.
        List<String> asked = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        synchronized (this) {
            for (String s : syms) {
                SymState st = state.get(s);
                String a = CalviNexCore.effectiveSymbol(s, t0, st == null ? 0 : st.notLiveUntilMs);
                if (st != null && !a.equals(st.asked)) {
                    st.asked = a;
                    st.gammaEtag = null;
                }
                asked.add(a);
            }
        }
        String url = CalviNexCore.levelsUrl(asked);
        String etag;
        // An ETag belongs to the exact URL, meaning the same effective symbols in the same order.
        // It is sent only when the URL is unchanged.
        synchronized (this) { etag = url.equals(levelsEtagFor) ? levelsEtag : null; }
        Reply r = get(url, etag);
        long now = System.currentTimeMillis();
        List<Listener> tell = new ArrayList<>();
        synchronized (this) {
            // Per-symbol results apply even when others fail: failed items carry the old
            // level forward; levelAtMs advances on a served or confirmed (304) level.
            boolean anyFailed = false, anyFatal = false, fellBack = false;
            int retry = 0;
            for (int k = 0; k < syms.size(); k++) {
                String s = syms.get(k);
                SymState st = state.get(s);
                if (st == null) continue;              // dropped mid-flight
                CalviNexCore.Answer a = CalviNexCore.interpretLevels(r.status, r.body, r.retryAfter, k);
                Snapshot o = st.snap, n = null;
                if (CalviNexCore.shouldFallBack(asked.get(k), a)) {
                    // No live answer for the asked symbol: use the fallback symbol for a
                    // cooldown of ten minutes.
                    st.notLiveUntilMs = now + 600000L;
                    st.nextGammaMs = now;           // poll gamma at once
                    fellBack = true;
                } else if (a.notModified) {
                    // A 304 confirms the old level, so levelAtMs moves to now and the age resets.
                    n = new Snapshot(s, o.level, now, o.gamma, o.error, o.errorFatal, now);
                } else if (a.ok) {
                    n = new Snapshot(s, a.level, now, o.gamma, null, false, now);
                } else {
                    anyFailed = true;
                    anyFatal |= a.fatal;
                    retry = Math.max(retry, a.retryAfterS);
                    // On failure levelAtMs is kept, so the age keeps growing and the level can
                    // turn stale.
                    n = new Snapshot(s, o.level, o.levelAtMs, o.gamma, a.text, a.fatal, now);
                }
                if (n != null) {
                    st.snap = n;
                    collect(s, tell);
                }
            }
            // A 304 keeps the stored ETag. Any other non-200 reply, or a 200 without an ETag,
            // clears it so the next request fetches a full body.
            if (r.status == 200 && r.etag != null) { levelsEtag = r.etag; levelsEtagFor = url; }
            else if (r.status != 304) { levelsEtag = null; levelsEtagFor = null; }
            // Only transport-level failures count toward the backoff streak.
            boolean httpFailed = r.status != 200 && r.status != 304;
            // A 200 or 304 ends the failure streak, even if single symbols in the body failed.
            levelFailures = httpFailed ? levelFailures + 1 : 0;
            int delay = httpFailed
                    ? CalviNexCore.nextDelaySeconds(pollSecondsLocked(), levelFailures, retry, anyFatal)
                    : CalviNexCore.clampPoll(pollSecondsLocked());
            // Honor retry guidance supplied only in the per-symbol body.
            if (!httpFailed && anyFailed && retry > 0) delay = Math.max(delay, retry);
            // After a fallback, poll levels again at once with the fallback symbol.
            nextLevelsMs = fellBack ? now : now + 1000L * delay;
            // Rate limited: hold gamma polling back as well.
            if (r.status == 429) {
                // Gamma deadlines are only pushed later, never earlier, so a longer gamma backoff
                // is kept.
                for (SymState st : state.values()) st.nextGammaMs = Math.max(st.nextGammaMs, nextLevelsMs);
            }
        }
        // Listeners run only after the lock is released. A listener that calls close() takes FEEDS
        // and then this feed, so calling it under the instance lock would invert the lock order.
        fire(tell);
    }

    private void pollGamma(String sym, SymState st) {
        String etag;
        // Query with the effective symbol resolved by the levels poll.
        String asked;
        synchronized (this) { etag = st.gammaEtag; asked = st.asked == null ? sym : st.asked; }
        Reply r = get(CalviNexCore.gammaUrl(asked, false), etag);
        long now = System.currentTimeMillis();
        CalviNexCore.Answer a = CalviNexCore.interpretGamma(r.status, r.body, r.retryAfter);
        List<Listener> tell = new ArrayList<>();
        synchronized (this) {
            // This is an identity check, not a null check. If the symbol was dropped and re-added
            // while the request was in flight, it has a new SymState, and this stale reply must
            // not touch it.
            if (state.get(sym) != st) return;          // symbol dropped mid-flight
            Snapshot o = st.snap;
            String cadence = o.level == null ? null : o.level.cadenceBook;
            int poll = pollSecondsLocked();
            if (a.ok || a.notModified) {
                st.gammaFailures = 0;
                // A 304 leaves the snapshot as it is, so listeners are not notified.
                Snapshot n = o;
                if (a.ok) {
                    st.gammaEtag = r.etag;
                    n = new Snapshot(sym, o.level, o.levelAtMs, a.gamma, o.error, o.errorFatal, now);
                }
                if (n != o) {
                    st.snap = n;
                    collect(sym, tell);
                }
                st.nextGammaMs = now + 1000L * CalviNexCore.gammaIntervalSeconds(cadence, poll);
            } else {
                // Keep the old gamma and back off the gamma cadence.
                st.gammaFailures++;
                // The ETag is dropped so the first success after a failure returns a full body.
                st.gammaEtag = null;
                int d = CalviNexCore.nextDelaySeconds(
                        CalviNexCore.gammaIntervalSeconds(cadence, poll), st.gammaFailures,
                        a.retryAfterS, a.fatal);
                st.nextGammaMs = now + 1000L * d;
                // A rate limit holds level polling back as well.
                if (r.status == 429) nextLevelsMs = Math.max(nextLevelsMs, st.nextGammaMs);
            }
        }
        fire(tell);
    }

    private int pollSecondsLocked() {
        int p = Integer.MAX_VALUE;
        for (Subscription s : subs) p = Math.min(p, s.pollSeconds);
        // With no subscriptions the interval falls back to 5 seconds.
        return p == Integer.MAX_VALUE ? 5 : p;
    }

    private void collect(String sym, List<Listener> out) {
        for (Subscription s : subs)
            if (s.sym.equals(sym) && s.listener != null) out.add(s.listener);
    }

    private static void fire(List<Listener> ls) {
        for (Listener l : ls) {
            // LinkageError is caught as well as RuntimeException, so one listener failing to load
            // a class does not stop the rest.
            try { l.onUpdate(); } catch (RuntimeException | LinkageError e) {
                // A throwing listener must not keep the others from being notified.
            }
        }
    }

    // ---- console consumer ----

    /** Prints the status of one symbol every 5 seconds; args: symbol, seconds to run. */
    public static void main(String[] args) throws Exception {
        String sym = args.length > 0 ? args[0] : "ES";
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 20;
        String k = System.getenv("CALVINEX_KEY");
        Subscription s = subscribe(k, CalviNexCore.resolveSymbol(sym, null, null), 5, true, () -> {}, null);
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(5000);
            Snapshot n = s.snapshot();
            long now = System.currentTimeMillis();
            double age = n.ageSeconds(now);
            StringBuilder b = new StringBuilder(
                    CalviNexCore.statusLine(n.sym, n.level, age, n.error, n.errorFatal));
            if (CalviNexCore.isStale(n.level, age, 5)) b.append(" | STALE");
            if (n.level != null && n.level.vol != null) {
                b.append("\n  flip ").append(n.level.vol.flip)
                 .append("  call ").append(n.level.vol.callWall)
                 .append("  put ").append(n.level.vol.putWall)
                 .append("  price ").append(n.level.price);
            }
            if (n.gamma != null)
                b.append("\n  profile ").append(n.gamma.strikes.length).append(" strikes, ").append(n.gamma.unit);
            System.out.println(b);
        }
        s.close();
    }
}
