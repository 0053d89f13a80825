package com.motivewave.platform.sdk.draw;

import com.motivewave.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;

/** Stands in for the MotiveWave SDK's Figure: something a study paints on its chart. */
public abstract class Figure {
    public abstract boolean isVisible(DrawContext ctx);
    public abstract boolean contains(double x, double y, DrawContext ctx);
    public abstract void draw(Graphics2D g, DrawContext ctx);
}
