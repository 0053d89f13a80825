package com.motivewave.platform.sdk.study;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the MotiveWave SDK's StudyHeader: how MotiveWave lists the study. */
@Retention(RetentionPolicy.RUNTIME)
public @interface StudyHeader {
    String namespace();
    String id();
    String name();
    String label();
    String desc();
    String menu();
    String helpLink();
    boolean overlay();
    boolean studyOverlay();
    boolean requiresBarUpdates();
}
