/*
 * Runs CalviNexFeed over real HTTP against a LevelsApiServer on a free loopback port, which
 * answers from stubs/levels.csv. The calvinex.api property is set to that server's base URL. The
 * tests cover the console main, a subscription's listener and snapshot, fallback from a contract
 * that is not live, fatal key and symbol errors, more than twenty symbols, and one feed thread
 * shared among subscriptions on the same key. Latches count listener calls, so each test waits at
 * most ten seconds for its expected notices.
 */
package com.calvinex;

import com.sun.net.httpserver.HttpServer;
import levelsapi.LevelsApiServer;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The feed against the levels API stand-in serving stubs/levels.csv. */
public class CalviNexFeedTest {
    /**
     * Static, so whichever test class runs first starts the server and the other reuses it.
     */
    private static HttpServer api;

    /** One stand-in for the feed's and the study's tests; it ends with the test JVM. */
    @BeforeClass
    public static void startApi() throws IOException {
        // CalviNexLevelsTest calls this too, so a second call keeps the running server instead of
        // binding another port.
        if (api != null) return;
        // Port 0 lets the OS pick a free port. The key "demo" must match the token the tests
        // subscribe with.
        api = LevelsApiServer.start(0, "demo", Path.of("stubs/levels.csv"));
        System.setProperty("calvinex.api", "http://localhost:" + api.getAddress().getPort() + "/api/v1");
    }

    @Test
    public void consoleMonitorPrintsLevelsAndProfile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped so the printed lines can be checked, and it is restored in finally
        // even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            // The lower-case "es" shows up as "ES" in the output.
            CalviNexFeed.main(new String[] { "es", "5" });   // CALVINEX_KEY=demo, set by the pom
        } finally {
            System.setOut(console);
        }
        String text = out.toString();
        assertTrue(text, text.startsWith("CalviNex | ES | ESZ26 "));
        assertTrue(text, text.contains("flip 6025.0  call 6100.0  put 5900.0  price 6012.25"));
        assertTrue(text, text.contains("profile 10 strikes, vol_gamma"));
    }

    @Test
    public void subscriptionGetsLevelAndProfileAndTellsTheListener() throws Exception {
        // Two notices are expected: one for the level and one for the gamma profile, requested by
        // the true argument.
        CountDownLatch told = new CountDownLatch(2);
        // Try-with-resources closes the subscription even when an assertion fails.
        try (CalviNexFeed.Subscription s = CalviNexFeed.subscribe("demo", "NQ", 3, true, told::countDown, null)) {
            assertTrue(told.await(10, TimeUnit.SECONDS));
            CalviNexFeed.Snapshot n = s.snapshot();
            assertEquals("NQZ26", n.level.contract);
            assertEquals(21600, n.level.vol.flip, 0);
            assertEquals(9, n.gamma.strikes.length);
            assertNull(n.error);
        }
    }

    @Test
    public void contractThatIsNotLiveFallsBackToItsRoot() throws Exception {
        CountDownLatch told = new CountDownLatch(1);
        // ESH27 is not live, so the feed falls back to the root ES. The server serves a root from
        // its first live contract, here ESZ26.
        try (CalviNexFeed.Subscription s = CalviNexFeed.subscribe("demo", "ESH27", 3, false, told::countDown, null)) {
            assertTrue(told.await(10, TimeUnit.SECONDS));
            assertEquals("ESZ26", s.snapshot().level.contract);
        }
    }

    @Test
    public void wrongTokenIsFatal() throws Exception {
        CountDownLatch told = new CountDownLatch(1);
        // "wrong" does not match "demo", so the server answers 401 bad_key. The error is fatal and
        // no level is kept.
        try (CalviNexFeed.Subscription s = CalviNexFeed.subscribe("wrong", "ES", 3, true, told::countDown, null)) {
            assertTrue(told.await(10, TimeUnit.SECONDS));
            CalviNexFeed.Snapshot n = s.snapshot();
            assertEquals("bad_key", n.error);
            assertTrue(n.errorFatal);
            assertNull(n.level);
        }
    }

    @Test
    public void symbolErrorStaysWhenTheReplyIsConfirmed() throws Exception {
        CountDownLatch told = new CountDownLatch(2);   // the error, then the 304 that confirms it
        // A fatal unknown-symbol error must still be in the snapshot after the 304 that repeats
        // it.
        try (CalviNexFeed.Subscription s = CalviNexFeed.subscribe("demo", "QQQ", 3, false, told::countDown, null)) {
            assertTrue(told.await(10, TimeUnit.SECONDS));
            assertEquals("QQQ: unknown symbol", s.snapshot().error);
            assertTrue(s.snapshot().errorFatal);
        }
    }

    @Test
    public void symbolsPastTheTwentiethGetLevelsToo() throws Exception {
        List<CalviNexFeed.Subscription> subs = new ArrayList<>();
        CountDownLatch told = new CountDownLatch(1);
        try {
            // S1 to S20 take the first twenty places without listeners. NQ, the twenty-first, must
            // still get its level.
            for (int i = 1; i <= 20; i++) subs.add(CalviNexFeed.subscribe("demo", "S" + i, 3, false, null, null));
            subs.add(CalviNexFeed.subscribe("demo", "NQ", 3, false, told::countDown, null));
            assertTrue(told.await(10, TimeUnit.SECONDS));
            assertEquals("NQZ26", subs.get(20).snapshot().level.contract);
        } finally {
            // Closing every subscription in finally keeps their feeds from running into later
            // tests.
            for (CalviNexFeed.Subscription s : subs) s.close();
        }
    }

    @Test
    public void subscriptionsOnOneKeyShareOneFeedUntilTheLastCloses() throws Exception {
        // Feed threads alive before this test, possibly left by earlier ones, are excluded from
        // the count.
        Set<Thread> before = feedThreads();
        CountDownLatch told = new CountDownLatch(1);
        CalviNexFeed.Subscription a = CalviNexFeed.subscribe("demo", "ES", 3, false, told::countDown, null);
        // The padded key still reaches the same feed, as the single new thread and the shared
        // snapshot show.
        CalviNexFeed.Subscription b = CalviNexFeed.subscribe(" demo ", "ES", 3, false, null, null);
        assertTrue(told.await(10, TimeUnit.SECONDS));
        // assertSame requires the very same snapshot object, not an equal copy.
        assertSame(a.snapshot(), b.snapshot());
        Set<Thread> started = feedThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        Thread t = started.iterator().next();

        // After a closes it no longer matches, while b does. The thread keeps running for b and
        // ends only after the last subscription closes.
        a.close();
        assertFalse(a.matches("demo", "ES", 3, false));
        assertTrue(b.matches("demo", "ES", 3, false));
        // Waits half a second to show the thread did not stop when a closed.
        t.join(500);
        assertTrue(t.isAlive());
        b.close();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    /**
     * Also used by CalviNexLevelsTest. Feed threads are recognised only by their name "CalviNex
     * feed".
     */
    static Set<Thread> feedThreads() {
        Set<Thread> ts = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("CalviNex feed") && t.isAlive()) ts.add(t);
        return ts;
    }
}
