/*
 * Fluent wrapper over the platform TaskDescription.Builder. setLabel returns this so calls chain,
 * and build returns the platform object. Each instance owns one builder.
 */
package compat;

import android.app.ActivityManager;

/**
 * Builds an ActivityManager.TaskDescription through the platform builder (API 33 and up).
 */
public final class TaskDescriptionBuilder {
    public final ActivityManager.TaskDescription.Builder builder = new ActivityManager.TaskDescription.Builder();

    public static TaskDescriptionBuilder newBuilder() {
        return new TaskDescriptionBuilder();
    }

    public final TaskDescriptionBuilder setLabel(String label) {
        builder.setLabel(label);
        return this;
    }

    public final ActivityManager.TaskDescription build() {
        return builder.build();
    }
}
