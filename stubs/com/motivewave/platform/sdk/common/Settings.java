package com.motivewave.platform.sdk.common;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stands in for the MotiveWave SDK's Settings: a study's values, read back with its defaults. */
public class Settings {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void setValue(String key, Object value) { values.put(key, value); }

    public String getString(String key, String def) { return (String) values.getOrDefault(key, def); }
    public Integer getInteger(String key, Integer def) { return (Integer) values.getOrDefault(key, def); }
    public boolean getBoolean(String key, boolean def) { return (Boolean) values.getOrDefault(key, def); }
    public Color getColor(String key, Color def) { return (Color) values.getOrDefault(key, def); }
}
