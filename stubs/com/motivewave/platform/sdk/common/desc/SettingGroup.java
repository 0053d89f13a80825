package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the MotiveWave SDK's SettingGroup: rows of settings under a title. */
public class SettingGroup {
    final List<SettingDescriptor> rows = new ArrayList<>();

    public SettingGroup(String title) {}

    public void addRow(SettingDescriptor d) { rows.add(d); }
}
