// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * When and how the payment screen redirects back to the app.
 */
public final class SettingsRedirectPolicy {
    private final String redirectConditions;
    private final int delay;
    private final String statusForManualRedirection;
    private final String redirectButtonCaption;

    public SettingsRedirectPolicy(
            @NonNull String redirectConditions,
            int delay,
            @NonNull String statusForManualRedirection,
            @Nullable String redirectButtonCaption
    ) {
        this.redirectConditions = redirectConditions;
        this.delay = delay;
        this.statusForManualRedirection = statusForManualRedirection;
        this.redirectButtonCaption = redirectButtonCaption;
    }

    public @NonNull String getRedirectConditions() {
        return redirectConditions;
    }

    public int getDelay() {
        return delay;
    }

    public @NonNull String getStatusForManualRedirection() {
        return statusForManualRedirection;
    }

    public @Nullable String getRedirectButtonCaption() {
        return redirectButtonCaption;
    }
}
