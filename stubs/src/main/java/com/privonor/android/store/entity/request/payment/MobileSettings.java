// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.Nullable;

/**
 * Mobile settings of the payment screen. The no-argument form leaves every setting unset (null),
 * so the payment screen uses its own defaults.
 */
public final class MobileSettings {
    private final String mode;
    private final UiMobileProjectSettingHeader header;
    private final Boolean footer;

    public MobileSettings() {
        this(null, null, null);
    }

    public MobileSettings(
            @Nullable String mode,
            @Nullable UiMobileProjectSettingHeader header,
            @Nullable Boolean footer
    ) {
        this.mode = mode;
        this.header = header;
        this.footer = footer;
    }

    public @Nullable String getMode() {
        return mode;
    }

    public @Nullable UiMobileProjectSettingHeader getHeader() {
        return header;
    }

    public @Nullable Boolean getFooter() {
        return footer;
    }
}
