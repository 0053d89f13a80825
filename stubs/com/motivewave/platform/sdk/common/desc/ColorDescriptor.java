package com.motivewave.platform.sdk.common.desc;

import java.awt.Color;

/** Stands in for the MotiveWave SDK's ColorDescriptor. */
public class ColorDescriptor extends SettingDescriptor {
    public ColorDescriptor(String name, String label, Color defaultValue) { super(name, label, defaultValue); }
}
