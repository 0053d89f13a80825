package com.motivewave.platform.sdk.common.desc;

/** Stands in for the MotiveWave SDK's SettingDescriptor: one setting, its key and default. */
public class SettingDescriptor {
    private final String name;
    private final Object defaultValue;

    SettingDescriptor(String name, String label, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public Object getDefaultValue() { return defaultValue; }
}
