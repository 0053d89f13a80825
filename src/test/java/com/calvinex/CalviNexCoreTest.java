/*
 * Checks CalviNexCore's pure helpers with literal HTTP statuses, bodies and Retry-After values,
 * with no network involved. The helpers turn a levels or gamma reply into an Answer for one
 * requested item, decide when a contract falls back to its root, grow the poll delay, derive the
 * request symbol and contract from the chart, and format the status line and level labels. Each
 * test compares the resulting fields directly.
 */
package com.calvinex;

import org.junit.Test;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CalviNexCoreTest {

    @Test
    public void interpretLevelsReadsItemsAndWholeReplyFailures() {
        // The reply holds two items. ES succeeds with only a flip and a call wall in its vol book
        // and no oi book. NQH27 carries an item-level error, and index 2 lies past the end of the
        // array.
        String body = "{\"levels\":[{\"symbol\":\"ES\",\"contract\":\"ESZ26\",\"price\":6012.25,"
                + "\"cadence_book\":\"oi\",\"vol\":{\"flip\":5980,\"call_wall\":6100}},"
                + "{\"symbol\":\"NQH27\",\"error\":{\"code\":\"not_live\",\"message\":\"not live yet\",\"retry_after\":40}}]}";
        // The last argument selects the item by index, so 0 reads the ES entry.
        CalviNexCore.Answer es = CalviNexCore.interpretLevels(200, body, null, 0);
        assertTrue(es.ok);
        assertEquals("ESZ26", es.level.contract);
        assertEquals("oi", es.level.cadenceBook);
        assertEquals(6100, es.level.vol.callWall, 0);
        // A wall absent from the JSON reads as NaN rather than zero, while an absent book is null.
        assertTrue(Double.isNaN(es.level.vol.putWall));
        assertNull(es.level.oi);

        CalviNexCore.Answer nq = CalviNexCore.interpretLevels(200, body, null, 1);
        assertFalse(nq.ok);
        assertEquals("not_live", nq.code);
        assertEquals("not live yet", nq.text);
        assertEquals(40, nq.retryAfterS);
        // An item error of not_live with retry_after 40 is retryable, not fatal, and keeps its
        // code, message and wait.
        assertFalse(nq.fatal);
        // Asking for an item past the end of the array gives the generic text "bad reply".
        assertEquals("bad reply", CalviNexCore.interpretLevels(200, body, null, 2).text);

        assertTrue(CalviNexCore.interpretLevels(304, null, null, 1).notModified);
        // A 401 is fatal, and with no message in the body its text is the error code.
        CalviNexCore.Answer denied = CalviNexCore.interpretLevels(401, "{\"error\":{\"code\":\"bad_key\"}}", null, 1);
        assertTrue(denied.fatal);
        assertEquals("bad_key", denied.text);
        // A 429 with a non-JSON body falls back to "HTTP 429" as its text. Its wait comes from the
        // third argument, the Retry-After value "30".
        CalviNexCore.Answer limited = CalviNexCore.interpretLevels(429, "slow down", "30", 0);
        assertFalse(limited.fatal);
        assertEquals("HTTP 429", limited.text);
        assertEquals(30, limited.retryAfterS);
        assertEquals("no connection", CalviNexCore.interpretGamma(0, null, null).text);
    }

    @Test
    public void onlyAContractFallsBackToItsRoot() {
        CalviNexCore.Answer notLive = CalviNexCore.interpretLevels(200,
                "{\"levels\":[{\"error\":{\"code\":\"not_live\"}}]}", null, 0);
        CalviNexCore.Answer unknown = CalviNexCore.interpretLevels(200,
                "{\"levels\":[{\"error\":{\"code\":\"unknown_symbol\"}}]}", null, 0);
        // Fallback applies to a contract symbol on not_live and also on unknown_symbol, although
        // unknown_symbol is fatal. It does not apply to a bare root or to a server error.
        assertTrue(CalviNexCore.shouldFallBack("ESZ26", notLive));
        assertTrue(unknown.fatal);
        assertTrue(CalviNexCore.shouldFallBack("ESZ26", unknown));
        assertFalse(CalviNexCore.shouldFallBack("ES", unknown));
        assertFalse(CalviNexCore.shouldFallBack("ESZ26", CalviNexCore.interpretLevels(500, "", null, 0)));
        // ESZ26 is narrowed to its root ES while the second number is below the third, and is kept
        // once they are equal. A non-futures symbol is unchanged either way.
        assertEquals("ES", CalviNexCore.effectiveSymbol("ESZ26", 1000, 2000));
        assertEquals("ESZ26", CalviNexCore.effectiveSymbol("ESZ26", 2000, 2000));
        assertEquals("SPY", CalviNexCore.effectiveSymbol("SPY", 1000, 2000));
    }

    @Test
    public void delayGrowsIsCappedAndHonoursRetryAfter() {
        // These cases are consistent with base times two to the failure count, here 5 * 4 = 20,
        // capped at 300. A Retry-After of 90 beats the 10 that one failure gives, and a fatal
        // error goes straight to the cap.
        assertEquals(20, CalviNexCore.nextDelaySeconds(5, 2, 0, false));
        assertEquals(300, CalviNexCore.nextDelaySeconds(5, 40, 0, false));
        assertEquals(90, CalviNexCore.nextDelaySeconds(5, 1, 90, false));
        assertEquals(300, CalviNexCore.nextDelaySeconds(5, 0, 0, true));
    }

    @Test
    public void symbolAndContractComeFromTheChartUnlessOverridden() {
        LocalDate today = LocalDate.of(2026, 12, 11);
        // The symbol is upper-cased, a leading slash is dropped, and a one-digit year is widened
        // using the given year, so esz6 becomes ESZ26. A symbol with no month code gives null.
        assertEquals("ESZ26", CalviNexCore.chartContract("esz6", 2026));
        assertEquals("NQH27", CalviNexCore.chartContract("/NQH27", 2026));
        assertNull(CalviNexCore.chartContract("AAPL", 2026));

        // A blank override uses the chart's contract. With no contract, the trimmed, upper-cased
        // root wins over the chart symbol. A set override is trimmed, upper-cased and stripped of
        // its slash.
        assertEquals("ESZ26", CalviNexCore.requestSymbol("", "ES", "ESZ6", "ESZ26"));
        assertEquals("AAPL", CalviNexCore.requestSymbol(null, " aapl ", "AAPL.O", null));
        assertEquals("NQ", CalviNexCore.requestSymbol(" /nq", "ES", "ESZ6", "ESZ26"));

        // No warning is given when both name the same contract, even with a one-digit year, or
        // when the chart contract is null. Otherwise the warning names the levels' contract first.
        assertNull(CalviNexCore.contractWarning("ESZ26", "ESZ6", today));
        assertNull(CalviNexCore.contractWarning(null, "ESZ26", today));
        assertEquals("levels from ESZ26, chart ESH27", CalviNexCore.contractWarning("ESH27", "ESZ26", today));
    }

    @Test
    public void statusLineAndLabels() {
        CalviNexCore.Level es = CalviNexCore.interpretLevels(200,
                "{\"levels\":[{\"contract\":\"ESZ26\",\"vol\":{}}]}", null, 0).level;
        // An age of 3.2 seconds prints as 3s. With no level the line reads "waiting" plus the
        // error, and "(retrying)" is added only when the error is not fatal.
        assertEquals("CalviNex | ES | ESZ26 3s ago", CalviNexCore.statusLine("ES", es, 3.2, null, false));
        assertEquals("CalviNex | ES | waiting | HTTP 500 (retrying)",
                CalviNexCore.statusLine("ES", null, Double.NaN, "HTTP 500", false));
        assertEquals("CalviNex | ES | waiting | bad_key", CalviNexCore.statusLine("ES", null, Double.NaN, "bad_key", true));
        // With a poll of 5, an age of 16 is stale and an age of 14 is not.
        assertTrue(CalviNexCore.isStale(es, 16, 5));
        assertFalse(CalviNexCore.isStale(es, 14, 5));

        // Labels drop a trailing .0, round to two decimals (5900.125 becomes 5900.13), and prefix
        // "OI" for the oi book.
        assertEquals("call wall 6100", CalviNexCore.levelLabel("call wall", 6100.0, false));
        assertEquals("OI flip 5987.5", CalviNexCore.levelLabel("flip", 5987.5, true));
        assertEquals("put wall 5900.13", CalviNexCore.levelLabel("put wall", 5900.125, false));
    }
}
