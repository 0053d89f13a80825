package com.motivewave.platform.sdk.common.desc;

/** Stands in for the MotiveWave SDK's BooleanDescriptor. */
public class BooleanDescriptor extends SettingDescriptor {
    public BooleanDescriptor(String name, String label, boolean defaultValue) { super(name, label, defaultValue); }
}
