package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * The login project's id, handed to the login config.
 */
public final class LoginUuid {
    public final String value;

    public LoginUuid(@NonNull String value) {
        this.value = Objects.requireNonNull(value, "value");
    }
}
