package com.motivewave.platform.sdk.common;

import java.awt.Rectangle;

/** Stands in for the MotiveWave SDK's DrawContext: the panel a figure paints on. */
public interface DrawContext {
    Rectangle getBounds();
    Defaults getDefaults();
    /** The y of a price in the panel. */
    double translateValueD(double value);
}
