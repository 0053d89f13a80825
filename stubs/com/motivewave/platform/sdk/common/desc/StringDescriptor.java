package com.motivewave.platform.sdk.common.desc;

/** Stands in for the MotiveWave SDK's StringDescriptor. */
public class StringDescriptor extends SettingDescriptor {
    public StringDescriptor(String name, String label, String defaultValue) { super(name, label, defaultValue); }
}
