// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.backend.Backend;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.PaymentActivity;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;

/**
 * Payment screen and payment state.
 */
public final class XPayments {
    /**
     * Builds the intent that opens PaymentActivity and reads back what that activity reports.
     * IntentBuilder gathers a payment token and display settings, and build() turns enums into
     * their names and the image reference into its text form, passing them as extras.
     * Result.fromResultIntent parses the status name and invoice id from the result intent, and
     * getInvoicesData queries the backend by the token's value.
     */
    private XPayments() {
    }

    public static @NonNull IntentBuilder createIntentBuilder(@NonNull Context context) {
        return new IntentBuilder(context);
    }

    /**
     * The payment's state, read from the backend (CREATED while it has no invoice). Synchronous;
     * throws IllegalStateException for an unknown payment token.
     */
    public static @NonNull InvoicesDataResponse getInvoicesData(@NonNull AccessToken paymentToken, boolean isSandbox) {
        return Backend.get().getInvoicesData(paymentToken.getValue());
    }

    public interface PayStationClosedCallback {
        void onSuccess(boolean isManually);
    }

    public enum Status { COMPLETED, CANCELLED, UNKNOWN }

    /**
     * What the payment screen reported in its result intent.
     */
    public static final class Result {
        private final Status status;
        private final String invoiceId;

        private Result(@NonNull Status status, @Nullable String invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }

        /** No data, or no known status in it, gives UNKNOWN. */
        public static @NonNull Result fromResultIntent(@Nullable Intent data) {
            if (data == null) {
                return new Result(Status.UNKNOWN, null);
            }
            Status status = Status.UNKNOWN;
            final String statusName = data.getStringExtra(PaymentActivity.EXTRA_STATUS);
            if (statusName != null) {
                try {
                    status = Status.valueOf(statusName);
                } catch (IllegalArgumentException e) {
                    status = Status.UNKNOWN;
                }
            }
            return new Result(status, data.getStringExtra(PaymentActivity.EXTRA_INVOICE_ID));
        }

        public @NonNull Status getStatus() {
            return status;
        }

        public @Nullable String getInvoiceId() {
            return invoiceId;
        }

        @Override
        public String toString() {
            return "Result(status=" + status + " invoiceId=" + invoiceId + ")";
        }
    }

    /**
     * Builds the intent that opens the payment screen for a payment token. The display settings
     * travel as extras; the stand-in screen shows nothing and reports through its result intent
     * only, so the closed callback is kept but never called.
     */
    public static class IntentBuilder {
        private final Context context;
        private AccessToken accessToken;
        private boolean isSandbox;
        private PayStationClosedCallback payStationClosedCallback;
        private String redirectUriHost;
        private ActivityType activityType;
        private boolean forceSystemBrowser;
        private ActivityOrientationLock activityOrientationLock;
        private TrustedWebActivityImageRef trustedWebActivityImage;

        public IntentBuilder(@NonNull Context context) {
            this.context = context;
        }

        public @NonNull IntentBuilder accessToken(@NonNull AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public @NonNull IntentBuilder isSandbox(boolean isSandbox) {
            this.isSandbox = isSandbox;
            return this;
        }

        public @NonNull IntentBuilder setPayStationClosedCallback(@Nullable PayStationClosedCallback callback) {
            this.payStationClosedCallback = callback;
            return this;
        }

        public @NonNull IntentBuilder setRedirectUriHost(@Nullable String redirectUriHost) {
            this.redirectUriHost = redirectUriHost;
            return this;
        }

        public @NonNull IntentBuilder setActivityType(@Nullable ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public @NonNull IntentBuilder setForceSystemBrowser(boolean forceSystemBrowser) {
            this.forceSystemBrowser = forceSystemBrowser;
            return this;
        }

        public @NonNull IntentBuilder setActivityOrientationLock(@Nullable ActivityOrientationLock activityOrientationLock) {
            this.activityOrientationLock = activityOrientationLock;
            return this;
        }

        public @NonNull IntentBuilder setTrustedWebActivityImage(@Nullable TrustedWebActivityImageRef image) {
            this.trustedWebActivityImage = image;
            return this;
        }

        /** Throws IllegalStateException when no payment token was set. */
        public @NonNull Intent build() {
            if (accessToken == null) {
                throw new IllegalStateException("A payment token is required to open the payment screen");
            }
            return new Intent(context, PaymentActivity.class)
                    .putExtra(PaymentActivity.EXTRA_TOKEN, accessToken.getValue())
                    .putExtra(PaymentActivity.EXTRA_SANDBOX, isSandbox)
                    .putExtra(PaymentActivity.EXTRA_REDIRECT_URI_HOST, redirectUriHost)
                    .putExtra(PaymentActivity.EXTRA_ACTIVITY_TYPE, activityType != null ? activityType.name() : null)
                    .putExtra(PaymentActivity.EXTRA_FORCE_SYSTEM_BROWSER, forceSystemBrowser)
                    .putExtra(PaymentActivity.EXTRA_ORIENTATION_LOCK, activityOrientationLock != null ? activityOrientationLock.name() : null)
                    .putExtra(PaymentActivity.EXTRA_TWA_IMAGE, trustedWebActivityImage != null ? trustedWebActivityImage.toString() : null);
        }
    }
}
