package com.motivewave.platform.sdk.study;

import java.util.Arrays;
import java.util.List;

/** Stands in for the MotiveWave SDK's RuntimeDescriptor: the settings shown in the study's label. */
public class RuntimeDescriptor {
    private List<String> labelSettings = List.of();

    public void setLabelSettings(String... keys) { labelSettings = Arrays.asList(keys); }
    public List<String> getLabelSettings() { return labelSettings; }
}
