// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.Nullable;

/**
 * UI settings of the payment screen. The no-argument form leaves every setting unset (null), so
 * the payment screen uses its own defaults.
 */
public final class UiProjectSetting {
    private final String size;
    private final String theme;
    private final String version;
    private final String desktop;
    private final MobileSettings mobile;
    private final String licenseUrl;
    private final String mode;
    private final String userAccount;
    private final Boolean gpQuickPaymentButton;

    public UiProjectSetting() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public UiProjectSetting(
            @Nullable String size,
            @Nullable String theme,
            @Nullable String version,
            @Nullable String desktop,
            @Nullable MobileSettings mobile,
            @Nullable String licenseUrl,
            @Nullable String mode,
            @Nullable String userAccount,
            @Nullable Boolean gpQuickPaymentButton
    ) {
        this.size = size;
        this.theme = theme;
        this.version = version;
        this.desktop = desktop;
        this.mobile = mobile;
        this.licenseUrl = licenseUrl;
        this.mode = mode;
        this.userAccount = userAccount;
        this.gpQuickPaymentButton = gpQuickPaymentButton;
    }

    public @Nullable String getSize() {
        return size;
    }

    public @Nullable String getTheme() {
        return theme;
    }

    public @Nullable String getVersion() {
        return version;
    }

    public @Nullable String getDesktop() {
        return desktop;
    }

    public @Nullable MobileSettings getMobile() {
        return mobile;
    }

    public @Nullable String getLicenseUrl() {
        return licenseUrl;
    }

    public @Nullable String getMode() {
        return mode;
    }

    public @Nullable String getUserAccount() {
        return userAccount;
    }

    public @Nullable Boolean getGpQuickPaymentButton() {
        return gpQuickPaymentButton;
    }
}
