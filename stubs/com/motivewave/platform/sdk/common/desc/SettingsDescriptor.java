package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stands in for the MotiveWave SDK's SettingsDescriptor: the tabs of a study's settings. */
public class SettingsDescriptor {
    private final List<SettingTab> tabs = new ArrayList<>();
    private final List<String> quick = new ArrayList<>();

    public void addTab(SettingTab t) { tabs.add(t); }
    public void addQuickSettings(String... keys) { quick.addAll(Arrays.asList(keys)); }

    public List<String> getTabNames() {
        List<String> names = new ArrayList<>();
        for (SettingTab t : tabs) names.add(t.name);
        return names;
    }

    public List<String> getQuickSettings() { return quick; }

    /** The setting with this key in any tab, null when none. */
    public SettingDescriptor getSetting(String key) {
        for (SettingTab t : tabs)
            for (SettingGroup g : t.groups)
                for (SettingDescriptor d : g.rows)
                    if (d.getName().equals(key)) return d;
        return null;
    }
}
