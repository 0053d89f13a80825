/*
 * Drives CalviNexLevels as a chart host would. Each test initializes the study, sets values by key
 * through ChartHost.set, hooks the redraw listener, computes on a chart and paints the figures
 * into an image to check pixel colours. It shares CalviNexFeedTest's server, and finally checks
 * that destroy ends every feed thread.
 */
package com.calvinex;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import host.ChartHost;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The study as the chart host joins it, against the levels API stand-in serving stubs/levels.csv. */
public class CalviNexLevelsTest {
    /**
     * Delegates so both classes use one server, whichever class runs first.
     */
    @BeforeClass
    public static void startApi() throws IOException { CalviNexFeedTest.startApi(); }

    @Test
    public void initializeDeclaresEverySettingItReads() {
        CalviNexLevels study = new CalviNexLevels();
        study.initialize(null);
        SettingsDescriptor sd = study.getSettingsDescriptor();
        assertEquals(List.of("General", "Colors"), sd.getTabNames());
        // Every key the study reads must be declared in some tab, since ChartHost.set throws for a
        // key it cannot find.
        for (String key : List.of(CalviNexLevels.API_KEY, CalviNexLevels.SYMBOL, CalviNexLevels.POLL,
                CalviNexLevels.SHOW_OI, CalviNexLevels.SHOW_PROFILE, CalviNexLevels.PROFILE_WIDTH,
                CalviNexLevels.LINE_WIDTH, CalviNexLevels.FONT_SIZE, CalviNexLevels.FLIP_COLOR,
                CalviNexLevels.CALL_COLOR, CalviNexLevels.PUT_COLOR)) {
            assertNotNull(key, sd.getSetting(key));
        }
        assertEquals(List.of(CalviNexLevels.SHOW_OI, CalviNexLevels.SHOW_PROFILE), sd.getQuickSettings());
        assertEquals(List.of(CalviNexLevels.SYMBOL), study.getRuntimeDescriptor().getLabelSettings());
    }

    @Test
    public void drawsTheChartsLevelsAndFollowsTheSettings() throws Exception {
        CalviNexLevels study = new CalviNexLevels();
        study.initialize(null);
        // ChartHost.set types the value from the setting's default, so "demo" stays a string and
        // "60" becomes an Integer.
        ChartHost.set(study, "ftApiKey=demo");
        ChartHost.set(study, "ftPoll=60");   // no polls of its own while the test runs
        Semaphore redraws = new Semaphore(0);
        study.setRedrawListener(redraws::release);
        DataContext chart = ChartHost.chart("ESZ6");
        study.calculateValues(chart);
        assertTrue(redraws.tryAcquire(2, 10, TimeUnit.SECONDS));   // levels, then profile

        // ESZ26 on 5800..6200 in 400 rows: the call wall 6100 on row 100, bars 6150 and 5850 on rows 50 and 350.
        BufferedImage img = ChartHost.paint(study, 5800, 6200, 400, 400);
        // Rows follow (6200 - price) / 400 * 400, so the call wall 6100 lands on row 100 and the
        // put wall 5900 on row 300.
        assertEquals(CalviNexLevels.CALL_DEFAULT.getRGB(), img.getRGB(10, 100));
        assertEquals(CalviNexLevels.PUT_DEFAULT.getRGB(), img.getRGB(10, 300));
        // Near the right edge, the 6150 bar must read clearly green and the 5850 bar clearly red,
        // one channel at least 40 above the other.
        Color up = new Color(img.getRGB(396, 45)), down = new Color(img.getRGB(397, 345));
        assertTrue(up.toString(), up.getGreen() > up.getRed() + 40);
        assertTrue(down.toString(), down.getRed() > down.getGreen() + 40);
        // Equal colours at x 10 and x 300 show the bar stays near the right edge rather than
        // spanning the panel.
        assertEquals(img.getRGB(10, 45), img.getRGB(300, 45));

        // Calling this with no setting changed must not resubscribe, which would bring fresh
        // redraws within the second.
        study.onSettingsUpdated(chart);
        assertFalse("unchanged settings resubscribed", redraws.tryAcquire(1, TimeUnit.SECONDS));

        // The override "nq" switches to NQZ26. Its call wall 21700 maps to row (21800 - 21700) /
        // 800 * 400 = 50.
        ChartHost.set(study, "ftSymbol=nq");
        study.onSettingsUpdated(chart);
        assertTrue(redraws.tryAcquire(2, 10, TimeUnit.SECONDS));
        img = ChartHost.paint(study, 21000, 21800, 400, 400);
        assertEquals(CalviNexLevels.CALL_DEFAULT.getRGB(), img.getRGB(10, 50));   // NQZ26's call wall 21700

        // The feed threads are captured before destroy, and each is given up to five seconds to
        // end.
        Set<Thread> feeds = CalviNexFeedTest.feedThreads();
        study.destroy();
        for (Thread t : feeds) t.join(5000);
        assertTrue(CalviNexFeedTest.feedThreads().isEmpty());
    }
}
