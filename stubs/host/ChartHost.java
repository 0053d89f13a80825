package host;

import com.calvinex.CalviNexLevels;
import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.desc.SettingDescriptor;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.study.Study;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for MotiveWave's part in loading the study: args SYMBOL LOW HIGH OUT.png
 * [setting=value ...]. Puts CalviNexLevels on a chart of SYMBOL whose price axis runs LOW..HIGH,
 * waits for the feed's redraw notices and writes the chart to the PNG.
 */
public final class ChartHost {

    static final Defaults DEFAULTS = new Defaults() {
        public Font getFont() { return new Font("SansSerif", Font.PLAIN, 11); }
        public Color getBackgroundColor() { return new Color(0x16, 0x1B, 0x22); }
        public Color getTextColor() { return Color.LIGHT_GRAY; }
    };

    public static void main(String[] args) throws Exception {
        CalviNexLevels study = new CalviNexLevels();
        study.initialize(DEFAULTS);
        for (int k = 4; k < args.length; k++) set(study, args[k]);
        Semaphore redraws = new Semaphore(0);
        study.setRedrawListener(redraws::release);
        study.recalculate(chart(args[0]));
        // Wait for the first notice, then for the ones that follow it (levels, then profile).
        for (int s = 20; redraws.tryAcquire(s, TimeUnit.SECONDS); s = 2) {}
        BufferedImage img = paint(study, Double.parseDouble(args[1]), Double.parseDouble(args[2]), 1000, 600);
        ImageIO.write(img, "png", new File(args[3]));
        study.destroy();
    }

    /** Sets one "key=value" as MotiveWave's settings dialog would, typed by the study's descriptor. */
    public static void set(Study study, String keyValue) {
        String[] kv = keyValue.split("=", 2);
        SettingDescriptor d = study.getSettingsDescriptor().getSetting(kv[0]);
        if (d == null || kv.length < 2) throw new IllegalArgumentException("no such setting: " + keyValue);
        Object def = d.getDefaultValue();
        Object v = def instanceof Integer ? Integer.valueOf(kv[1])
                : def instanceof Boolean ? Boolean.valueOf(kv[1])
                : def instanceof Color ? Color.decode(kv[1]) : kv[1];
        study.getSettings().setValue(kv[0], v);
    }

    /** A chart of one instrument; a futures contract's underlying is its root. */
    public static DataContext chart(String symbol) {
        Instrument ins = new Instrument() {
            public String getSymbol() { return symbol; }
            public String getUnderlying() { return symbol.replaceFirst("[FGHJKMNQUVXZ]\\d{1,2}$", ""); }
        };
        return () -> ins;
    }

    /** Fills the background and paints the study's figures on a price axis LOW..HIGH. */
    public static BufferedImage paint(Study study, double low, double high, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(DEFAULTS.getBackgroundColor());
        g.fillRect(0, 0, width, height);
        DrawContext ctx = new DrawContext() {
            public Rectangle getBounds() { return new Rectangle(0, 0, width, height); }
            public Defaults getDefaults() { return DEFAULTS; }
            public double translateValueD(double v) { return (high - v) / (high - low) * height; }
        };
        for (Figure f : study.getFigures()) if (f.isVisible(ctx)) f.draw(g, ctx);
        g.dispose();
        return img;
    }
}
