package com.motivewave.platform.sdk.common.desc;

/** Stands in for the MotiveWave SDK's IntegerDescriptor; MotiveWave's dialog keeps the bounds. */
public class IntegerDescriptor extends SettingDescriptor {
    public IntegerDescriptor(String name, String label, int defaultValue, int min, int max, int step) {
        super(name, label, defaultValue);
    }
}
