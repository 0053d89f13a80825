package com.motivewave.platform.sdk.common;

/** Stands in for the MotiveWave SDK's Instrument: the chart's instrument, handed in by the host. */
public interface Instrument {
    String getSymbol();
    String getUnderlying();
}
