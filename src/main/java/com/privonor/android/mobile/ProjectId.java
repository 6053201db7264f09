package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The Privonor project the store, inventory and events belong to.
 */
public final class ProjectId {
    public final int value;

    public ProjectId(int value) {
        this.value = value;
    }

    @Override
    public @NonNull String toString() {
        return String.valueOf(value);
    }
}
