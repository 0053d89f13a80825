package com.motivewave.platform.sdk.study;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.draw.Figure;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the MotiveWave SDK's Study: keeps a study's settings and figures, recomputes
 * when settings change and tells the host when the study asks for a redraw.
 */
public abstract class Study {
    private final Settings settings = new Settings();
    private final List<Figure> figures = new CopyOnWriteArrayList<>();
    private SettingsDescriptor settingsDescriptor;
    private RuntimeDescriptor runtimeDescriptor;
    private volatile Runnable redrawListener = () -> {};

    public abstract void initialize(Defaults defaults);

    protected abstract void calculateValues(DataContext ctx);

    public void onSettingsUpdated(DataContext ctx) { recalculate(ctx); }

    public void destroy() {}

    public Settings getSettings() { return settings; }
    public SettingsDescriptor getSettingsDescriptor() { return settingsDescriptor; }
    public RuntimeDescriptor getRuntimeDescriptor() { return runtimeDescriptor; }

    protected void setSettingsDescriptor(SettingsDescriptor d) { settingsDescriptor = d; }
    protected void setRuntimeDescriptor(RuntimeDescriptor d) { runtimeDescriptor = d; }
    protected void addFigure(Figure f) { figures.add(f); }
    protected void notifyRedraw() { redrawListener.run(); }

    // The host's ways in; MotiveWave reaches these members itself.

    public void recalculate(DataContext ctx) {
        figures.clear();
        calculateValues(ctx);
    }

    public List<Figure> getFigures() { return figures; }

    public void setRedrawListener(Runnable r) { redrawListener = r; }
}
