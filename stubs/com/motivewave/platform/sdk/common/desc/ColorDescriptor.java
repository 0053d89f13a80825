package com.motivewave.platform.sdk.common.desc;

/** Stands in for the MotiveWave SDK's ColorDescriptor. */
public class ColorDescriptor extends SettingDescriptor {
    public ColorDescriptor(String name, String label, java.awt.Color defaultValue) { super(name, label, defaultValue); }
}
