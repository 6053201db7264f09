// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The image shown while a Trusted Web Activity opens: a drawable, a file, or the module's default.
 */
public final class TrustedWebActivityImageRef {
    private final Integer drawableId;
    private final String filepath;

    private TrustedWebActivityImageRef(@Nullable Integer drawableId, @Nullable String filepath) {
        this.drawableId = drawableId;
        this.filepath = filepath;
    }

    public static @NonNull TrustedWebActivityImageRef forDrawableId(int drawableId) {
        return new TrustedWebActivityImageRef(drawableId, null);
    }

    public static @NonNull TrustedWebActivityImageRef forFilepath(@NonNull String filepath) {
        return new TrustedWebActivityImageRef(null, filepath);
    }

    public static @NonNull TrustedWebActivityImageRef getDefault() {
        return new TrustedWebActivityImageRef(null, null);
    }

    @Override
    public String toString() {
        return drawableId != null ? "drawable:" + drawableId : filepath != null ? "file:" + filepath : "default";
    }
}
