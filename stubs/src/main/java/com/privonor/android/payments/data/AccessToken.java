// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments.data;

import androidx.annotation.NonNull;

/**
 * A payment token.
 */
public final class AccessToken {
    private final String value;

    public AccessToken(@NonNull String value) {
        this.value = value;
    }

    public @NonNull String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
