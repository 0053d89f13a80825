package com.motivewave.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;

/** Stands in for the MotiveWave SDK's Defaults: the chart's look, handed in by the host. */
public interface Defaults {
    Font getFont();
    Color getBackgroundColor();
    Color getTextColor();
}
