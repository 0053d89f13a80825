/*
 * A MotiveWave chart overlay that subscribes to a dealer-gamma levels feed and paints the fetched
 * levels over the price chart. sync runs on each calculateValues and on settings updates: it reads
 * the token, symbol override and poll interval, derives the chart contract and request symbol
 * through CalviNexCore, then keeps or replaces the CalviNexFeed subscription, whose callback
 * requests a redraw. The volatile fields sub, sym and chartContract are written by sync and read
 * by the figure when it draws. LevelsFigure takes one snapshot per paint and draws the strike
 * profile first, then the level lines with their labels, then a status line at the bottom left.
 * destroy closes the subscription only when this study owns it.
 */
package com.calvinex;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.common.desc.StringDescriptor;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.study.RuntimeDescriptor;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CalviNex dealer-gamma levels, drawn on the chart.
 *
 *   - horizontal lines for the gamma book: zero-gamma FLIP, CALL WALL and
 *     PUT WALL
 *   - optional dashed open-interest levels
 *   - a horizontal GAMMA BY STRIKE profile on the right edge
 *
 * Needs a plan API token, entered in the settings.
 */
@StudyHeader(
    namespace = "com.calvinex",
    id = "CALVINEX_LEVELS",
    name = "CalviNex Levels",
    label = "CalviNex",
    desc = "CalviNex dealer-gamma levels (zero-gamma flip, call wall, put wall) and gamma by strike from the CalviNex levels API. Needs a LIVE plan API token from levels-api.example/account.",
    menu = "CalviNex",
    helpLink = "https://levels-api.example/api/v1",
    overlay = true,
    studyOverlay = false,
    requiresBarUpdates = false)
public class CalviNexLevels extends Study {

  /**
   * Setting keys shared by initialize, sync and the figure; every read must use the same key and
   * default as its descriptor.
   */
  static final String API_KEY = "ftApiKey";
  static final String SYMBOL = "ftSymbol";
  static final String POLL = "ftPoll";
  static final String SHOW_OI = "ftShowOi";
  static final String SHOW_PROFILE = "ftShowProfile";
  static final String PROFILE_WIDTH = "ftProfileWidth";
  static final String LINE_WIDTH = "ftLineWidth";
  static final String FONT_SIZE = "ftFontSize";
  static final String FLIP_COLOR = "ftFlipColor";
  static final String CALL_COLOR = "ftCallColor";
  static final String PUT_COLOR = "ftPutColor";

  /**
   * Default colors, also used as fallbacks whenever draw reads a color setting.
   */
  static final Color FLIP_DEFAULT = new Color(0xE0, 0xA0, 0x40);
  static final Color CALL_DEFAULT = new Color(0x3F, 0xB9, 0x50);
  static final Color PUT_DEFAULT = new Color(0xF8, 0x51, 0x49);

  /**
   * Current feed subscription, or null when no request symbol resolves; it is replaced only by
   * sync and cleared by destroy, and it is closed only when its owner is this study.
   */
  private volatile CalviNexFeed.Subscription sub;
  /**
   * Request symbol last computed by sync, shown in the status line.
   */
  private volatile String sym = "";
  // Contract derived from the chart instrument, compared against the contract
  // of the fetched levels (snap.level.contract).
  private volatile String chartContract;

  @Override
  public void initialize(Defaults defaults) {
    // Builds a General tab with connection and display groups and a Colors tab; poll defaults to 5
    // s within 3 to 300, profile width to 15% within 5 to 50.
    SettingsDescriptor sd = new SettingsDescriptor();
    setSettingsDescriptor(sd);

    SettingTab tab = new SettingTab("General");
    sd.addTab(tab);

    SettingGroup conn = new SettingGroup("CalviNex API");
    conn.addRow(new StringDescriptor(API_KEY, "API token (levels-api.example/account)", ""));
    conn.addRow(new StringDescriptor(SYMBOL, "Symbol override (blank = from chart)", ""));
    conn.addRow(new IntegerDescriptor(POLL, "Poll every (seconds)", 5, 3, 300, 1));
    tab.addGroup(conn);

    SettingGroup show = new SettingGroup("Display");
    show.addRow(new BooleanDescriptor(SHOW_OI, "Show open-interest levels (dashed)", false));
    show.addRow(new BooleanDescriptor(SHOW_PROFILE, "Show gamma by strike", true));
    show.addRow(new IntegerDescriptor(PROFILE_WIDTH, "Profile width (% of chart)", 15, 5, 50, 1));
    show.addRow(new IntegerDescriptor(LINE_WIDTH, "Line width", 2, 1, 6, 1));
    show.addRow(new IntegerDescriptor(FONT_SIZE, "Label font size", 11, 7, 24, 1));
    tab.addGroup(show);

    SettingTab colTab = new SettingTab("Colors");
    sd.addTab(colTab);
    SettingGroup cols = new SettingGroup("Colors");
    cols.addRow(new ColorDescriptor(FLIP_COLOR, "Zero-gamma flip", FLIP_DEFAULT));
    cols.addRow(new ColorDescriptor(CALL_COLOR, "Call wall and positive gamma", CALL_DEFAULT));
    cols.addRow(new ColorDescriptor(PUT_COLOR, "Put wall and negative gamma", PUT_DEFAULT));
    colTab.addGroup(cols);

    sd.addQuickSettings(SHOW_OI, SHOW_PROFILE);

    // The study label is built from the SYMBOL setting.
    RuntimeDescriptor rd = new RuntimeDescriptor();
    rd.setLabelSettings(SYMBOL);
    setRuntimeDescriptor(rd);
  }

  @Override
  protected void calculateValues(DataContext ctx) {
    // Sync first so the subscription matches the current settings and instrument; the figure holds
    // no data of its own and reads the snapshot each time it draws.
    sync(ctx);
    // The figure paints the levels from the current snapshot.
    addFigure(new LevelsFigure());
  }

  @Override
  public void onSettingsUpdated(DataContext ctx) {
    // Resync before the superclass handles the update, so a changed token, symbol, poll or profile
    // flag resubscribes.
    sync(ctx);
    super.onSettingsUpdated(ctx);
  }

  @Override
  public void destroy() {
    // Copy the volatile field once so the null check, the owner check and close all act on the
    // same object.
    CalviNexFeed.Subscription s = sub;
    if (s != null && s.owner == this) {
      s.close();
    }
    sub = null;
    super.destroy();
  }

  /**
   * (Re)subscribes when the connection settings change; keeps the current
   * subscription when they still match.
   */
  private void sync(DataContext ctx) {
    Settings st = getSettings();
    if (st == null) {
      return;
    }
    String key = st.getString(API_KEY, "");
    // A null token becomes empty and whitespace is trimmed, so a pasted token with stray spaces
    // still matches the stored subscription.
    key = key == null ? "" : key.trim();

    String under = null;
    String symbol = null;
    Instrument ins = ctx == null ? null : ctx.getInstrument();
    if (ins != null) {
      // Instrument getters that throw are treated as absent and leave the value null.
      try { under = ins.getUnderlying(); } catch (RuntimeException ignored) {}
      try { symbol = ins.getSymbol(); } catch (RuntimeException ignored) {}
    }
    // Contract derived from the chart symbol and the current calendar year, kept for the contract
    // warning in the status line.
    String contract = CalviNexCore.chartContract(symbol, LocalDate.now().getYear());
    // An empty result here means no subscription is made.
    String s = CalviNexCore.requestSymbol(st.getString(SYMBOL, ""), under, symbol, contract);
    int poll = CalviNexCore.clampPoll(st.getInteger(POLL, 5));
    boolean profile = st.getBoolean(SHOW_PROFILE, true);
    // Written before the early return so the status line follows the chart even when the
    // subscription is kept.
    chartContract = contract;
    sym = s;

    CalviNexFeed.Subscription cur = sub;
    // When key, symbol, poll and profile flag all match, the running subscription and its data are
    // kept, so a recalculation does not start a new one.
    if (cur != null && cur.owner == this && cur.matches(key, s, poll, profile)) {
      return; // settings unchanged: keep the current subscription
    }
    // The old subscription is closed before a new one is made, but only if this study owns it.
    if (cur != null && cur.owner == this) {
      cur.close();
    }
    // With an empty symbol sub becomes null and the status line shows "no symbol"; otherwise the
    // callback calls notifyRedraw so new data repaints the chart, and this study is passed as
    // owner.
    sub = s.isEmpty() ? null
        : CalviNexFeed.subscribe(key, s, poll, profile, () -> notifyRedraw(), this);
  }

  /** One horizontal line. */
  private static final class LineSpec {
    /**
     * Price at which the line is drawn; oi selects the dashed stroke.
     */
    final double value;
    final Color color;
    final String label;
    final boolean oi;

    LineSpec(double value, Color color, String label, boolean oi) {
      this.value = value;
      this.color = color;
      this.label = label;
      this.oi = oi;
    }
  }

  /**
   * Keeps the RGB of c and replaces its alpha with a, 0 to 255.
   */
  private static Color alpha(Color c, int a) {
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
  }

  /**
   * Paints the horizontal levels, the gamma-by-strike profile and the status
   * line.
   */
  private final class LevelsFigure extends Figure {
    /**
     * Always visible, and contains reports no hit at any point.
     */
    @Override
    public boolean isVisible(DrawContext ctx) { return true; }

    @Override
    public boolean contains(double x, double y, DrawContext ctx) { return false; }

    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      Settings st = getSettings();
      Rectangle b = ctx.getBounds();
      // Nothing is drawn without settings or with an empty panel.
      if (st == null || b == null || b.width <= 0 || b.height <= 0) {
        return;
      }
      // The field is read once and one snapshot is taken, so all parts of this paint use the same
      // data.
      CalviNexFeed.Subscription s = sub;
      CalviNexFeed.Snapshot snap = s == null ? null : s.snapshot();

      // Work on a copy so clip, font, color and stroke do not leak out.
      Graphics2D gc = (Graphics2D) g.create();
      try {
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Keep everything inside the panel bounds.
        gc.clip(b);

        // Platform default font, else SansSerif 11, resized to the FONT_SIZE setting.
        Font base = ctx.getDefaults() != null && ctx.getDefaults().getFont() != null
            ? ctx.getDefaults().getFont() : new Font("SansSerif", Font.PLAIN, 11);
        gc.setFont(base.deriveFont((float) st.getInteger(FONT_SIZE, 11)));

        Color flipC = st.getColor(FLIP_COLOR, FLIP_DEFAULT);
        Color callC = st.getColor(CALL_COLOR, CALL_DEFAULT);
        Color putC = st.getColor(PUT_COLOR, PUT_DEFAULT);
        Color bg = ctx.getDefaults() != null && ctx.getDefaults().getBackgroundColor() != null
            ? ctx.getDefaults().getBackgroundColor() : Color.BLACK;
        Color text = ctx.getDefaults() != null && ctx.getDefaults().getTextColor() != null
            ? ctx.getDefaults().getTextColor() : Color.LIGHT_GRAY;

        int profileW = 0;
        boolean showProfile = st.getBoolean(SHOW_PROFILE, true);
        if (showProfile) {
          // Example: a 1000 px panel at 15% gives 150 px; a 300 px panel at 5% gives 15, raised to
          // the 20 px floor.
          profileW = Math.max(20, b.width * st.getInteger(PROFILE_WIDTH, 15) / 100);
        }

        // Profile first so the lines draw over it.
        if (snap != null && snap.gamma != null && showProfile) {
          drawProfile(gc, ctx, b, snap.gamma, profileW, callC, putC);
        }

        if (snap != null && snap.level != null) {
          List<LineSpec> lines = new ArrayList<>();
          CalviNexCore.Level l = snap.level;
          // OI lines are added first so the volume lines are drawn over them.
          if (st.getBoolean(SHOW_OI, false) && l.oi != null) {
            addBook(lines, l.oi, true, flipC, callC, putC);
          }
          addBook(lines, l.vol, false, flipC, callC, putC); // volume drawn on top
          // Labels end 6 px left of the profile, and space is kept for it only when it is shown
          // and gamma data exists; b.x 0, width 1000, profile 150 gives 844.
          int labelRight = b.x + b.width - (showProfile && snap.gamma != null ? profileW : 0) - 6;
          drawLines(gc, ctx, b, lines, st.getInteger(LINE_WIDTH, 2), labelRight, bg);
        }

        // Drawn last and even without a snapshot, so errors and "no symbol" stay visible.
        drawStatus(gc, b, snap, st.getInteger(POLL, 5), text, putC, bg);
      } finally {
        gc.dispose();
      }
    }

    /**
     * Adds up to three lines, call wall, flip and put wall in that order, skipping NaN values; OI
     * lines get alpha 0xAA, volume lines stay opaque.
     */
    private void addBook(List<LineSpec> out, CalviNexCore.Book book, boolean oi,
        Color flipC, Color callC, Color putC) {
      if (book == null) {
        return;
      }
      int a = oi ? 0xAA : 0xFF; // OI lines fainter so vol stands out
      if (!Double.isNaN(book.callWall)) {
        out.add(new LineSpec(book.callWall, alpha(callC, a),
            CalviNexCore.levelLabel("call wall", book.callWall, oi), oi));
      }
      if (!Double.isNaN(book.flip)) {
        out.add(new LineSpec(book.flip, alpha(flipC, a),
            CalviNexCore.levelLabel("flip", book.flip, oi), oi));
      }
      if (!Double.isNaN(book.putWall)) {
        out.add(new LineSpec(book.putWall, alpha(putC, a),
            CalviNexCore.levelLabel("put wall", book.putWall, oi), oi));
      }
    }

    private void drawLines(Graphics2D gc, DrawContext ctx, Rectangle b,
        List<LineSpec> lines, int width, int labelRight, Color bg) {
      FontMetrics fm = gc.getFontMetrics();
      // Text height in pixels, used for label boxes and spacing.
      int th = fm.getAscent() + fm.getDescent();
      float w = Math.max(1, width);
      BasicStroke solid = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
      // The dashed stroke is one pixel thinner than the solid one, never below 1, with 6 px dashes
      // and 4 px gaps.
      BasicStroke dashed = new BasicStroke(Math.max(1f, w - 1f), BasicStroke.CAP_BUTT,
          BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f);

      // Collect visible lines + labels first so collisions can be resolved.
      List<double[]> labels = new ArrayList<>(); // {y, index}
      for (int k = 0; k < lines.size(); k++) {
        LineSpec ln = lines.get(k);
        double y = ctx.translateValueD(ln.value);
        // One pixel of slack keeps lines that sit exactly on the panel edge.
        if (y < b.y - 1 || y > b.y + b.height + 1) {
          continue; // off-screen: no line, no label
        }
        gc.setStroke(ln.oi ? dashed : solid);
        gc.setColor(ln.color);
        // Lines span the full panel width, across the profile too.
        gc.drawLine(b.x, (int) Math.round(y), b.x + b.width, (int) Math.round(y));
        labels.add(new double[] { y, k });
      }

      // Push overlapping labels apart, top to bottom.
      labels.sort((p, q) -> Double.compare(p[0], q[0]));
      // Each label sits just above its line but starts at least 1 px below the previous one; with
      // th 14 and lines at y 100 and 105, the first label spans 84 to 98 and the second is pushed
      // from 89 to 99, and labels pushed past the panel bottom are cut by the clip.
      double prevBottom = Double.NEGATIVE_INFINITY;
      for (double[] p : labels) {
        LineSpec ln = lines.get((int) p[1]);
        double top = Math.max(p[0] - th - 2, prevBottom + 1);
        int tw = fm.stringWidth(ln.label);
        int x = labelRight - tw;
        int y = (int) Math.round(top);
        // Translucent backdrop with 3 px padding on each side keeps the text readable over
        // candles.
        gc.setColor(alpha(bg, 0xBE));
        gc.fillRect(x - 3, y, tw + 6, th);
        gc.setColor(ln.color);
        gc.drawString(ln.label, x, y + fm.getAscent());
        prevBottom = top + th;
      }
    }

    /** Gamma by strike laid SIDEWAYS along the right edge: price = y. */
    private void drawProfile(Graphics2D gc, DrawContext ctx, Rectangle b, CalviNexCore.Gamma g,
        int profileW, Color callC, Color putC) {
      // Bars are scaled so the largest absolute gamma among on-screen strikes spans profileW;
      // g.gamma is indexed by the same k as g.strikes, so it must be at least as long.
      int n = g.strikes.length;
      if (n == 0) {
        return;
      }
      double[] ys = new double[n];
      double maxAbs = 0;
      for (int k = 0; k < n; k++) {
        ys[k] = ctx.translateValueD(g.strikes[k]);
        // Only strikes inside the panel count toward the scale, so large off-screen values do not
        // shrink the visible bars.
        if (ys[k] >= b.y && ys[k] <= b.y + b.height) {
          maxAbs = Math.max(maxAbs, Math.abs(g.gamma[k]));
        }
      }
      if (maxAbs <= 0) {
        return;
      }
      // Bar height from the median on-screen strike spacing.
      double[] steps = new double[Math.max(0, n - 1)];
      // Gaps between all adjacent strikes are collected; the middle element after sorting is used,
      // so gaps of 10, 12 and 40 px give 12 and a bar height of floor(9.6) = 9.
      for (int k = 1; k < n; k++) {
        steps[k - 1] = Math.abs(ys[k] - ys[k - 1]);
      }
      double step = 4;
      if (steps.length > 0) {
        Arrays.sort(steps);
        step = steps[steps.length / 2];
      }
      // Height is 80% of the step, clamped to 1..24; with one strike the step stays 4, giving 3.
      int h = (int) Math.max(1, Math.min(24, Math.floor(step * 0.8)));

      int right = b.x + b.width;
      // Faint divider between candles and profile.
      gc.setColor(alpha(callC, 0x3C));
      gc.setStroke(new BasicStroke(1f));
      gc.drawLine(right - profileW, b.y, right - profileW, b.y + b.height);

      for (int k = 0; k < n; k++) {
        // Strikes up to one bar height outside the panel are still drawn so partly visible bars
        // appear.
        if (ys[k] < b.y - h || ys[k] > b.y + b.height + h) {
          continue;
        }
        double v = g.gamma[k];
        // Example: gamma -50, maxAbs 200 and profileW 150 give 37.5, rounded to a 38 px
        // put-colored bar; bars that round to 0 are skipped.
        int len = (int) Math.round(Math.abs(v) / maxAbs * profileW);
        if (len <= 0) {
          continue;
        }
        gc.setColor(alpha(v >= 0 ? callC : putC, 0x78));
        // Bars grow leftward from the right edge and are centered vertically on the strike.
        gc.fillRect(right - len, (int) Math.round(ys[k] - h / 2.0), len, h);
      }
    }

    private void drawStatus(Graphics2D gc, Rectangle b, CalviNexFeed.Snapshot snap, int poll,
        Color text, Color alert, Color bg) {
      long now = System.currentTimeMillis();
      CalviNexCore.Level l = snap == null ? null : snap.level;
      // Age is NaN when there is no snapshot.
      double age = snap == null ? Double.NaN : snap.ageSeconds(now);

      String main;
      // A null sub means sync resolved no symbol.
      if (sub == null) {
        main = "CalviNex | no symbol";
      } else {
        main = CalviNexCore.statusLine(sym, l, age,
            snap == null ? null : snap.error, snap != null && snap.errorFatal);
      }
      // Warn when the fetched contract differs from the chart's.
      String warn = l == null ? null
          : CalviNexCore.contractWarning(chartContract, l.contract, LocalDate.now());
      // STALE comes from isStale with the level, age and poll interval; any contract warning is
      // appended after it.
      String flag = CalviNexCore.isStale(l, age, poll) ? "  STALE" : "";
      if (warn != null) {
        flag += "  " + warn;
      }

      // The main text turns the alert color for a fatal error, or for any error before levels
      // exist; a non-fatal error with levels keeps the normal text color.
      boolean bad = snap != null && snap.error != null && (snap.errorFatal || l == null);
      FontMetrics fm = gc.getFontMetrics();
      int th = fm.getAscent() + fm.getDescent();
      int x = b.x + 8;
      // Bottom left, 8 px in and 6 px above the bottom edge.
      int y = b.y + b.height - th - 6;
      int w1 = fm.stringWidth(main);
      int w2 = fm.stringWidth(flag);
      gc.setColor(alpha(bg, 0xC8));
      // One backdrop covers both strings.
      gc.fillRect(x - 4, y - 2, w1 + w2 + 8, th + 4);
      gc.setColor(bad ? alert : text);
      gc.drawString(main, x, y + fm.getAscent());
      if (!flag.isEmpty()) {
        gc.setColor(alert);
        // The flag text follows the main text directly, always in the alert color.
        gc.drawString(flag, x + w1, y + fm.getAscent());
      }
    }
  }
}
