package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the MotiveWave SDK's SettingTab: one tab of the settings dialog. */
public class SettingTab {
    final String name;
    final List<SettingGroup> groups = new ArrayList<>();

    public SettingTab(String name) { this.name = name; }

    public void addGroup(SettingGroup g) { groups.add(g); }
}
