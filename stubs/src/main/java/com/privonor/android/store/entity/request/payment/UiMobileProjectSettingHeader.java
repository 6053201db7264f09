// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.Nullable;

/**
 * Header of the payment screen on mobile.
 */
public final class UiMobileProjectSettingHeader {
    private final boolean closeButton;
    private final String closeButtonIcon;

    public UiMobileProjectSettingHeader(boolean closeButton, @Nullable String closeButtonIcon) {
        this.closeButton = closeButton;
        this.closeButtonIcon = closeButtonIcon;
    }

    public boolean getCloseButton() {
        return closeButton;
    }

    public @Nullable String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
