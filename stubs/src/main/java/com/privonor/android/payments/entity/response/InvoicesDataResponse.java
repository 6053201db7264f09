// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments.entity.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The state of a payment: the status of its latest invoice (CREATED while it has none).
 */
public final class InvoicesDataResponse {
    public enum Status { CREATED, AUTHORIZED, PROCESSING, DONE, CANCELED, ERROR }

    private final Status status;
    private final long invoiceId;
    private final Long completedOrderId;

    public InvoicesDataResponse(@NonNull Status status, long invoiceId, @Nullable Long completedOrderId) {
        this.status = status;
        this.invoiceId = invoiceId;
        this.completedOrderId = completedOrderId;
    }

    public @NonNull Status getStatus() {
        return status;
    }

    /** 0 while the payment has no invoice yet. */
    public long getInvoiceId() {
        return invoiceId;
    }

    /** The order id once DONE, for an order with items; null otherwise. */
    public @Nullable Long getCompletedOrderId() {
        return completedOrderId;
    }
}
