package com.motivewave.platform.sdk.common;

/** Stands in for the MotiveWave SDK's DataContext: the chart's data, handed in by the host. */
public interface DataContext {
    Instrument getInstrument();
}
