// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.backend.Backend;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

/**
 * The payment screen. It shows nothing: when resumed it pays the payment only if the test called
 * Backend.payNextPayment() just before (invoice DONE, order paid, item granted); otherwise the
 * payment is cancelled (invoice CANCELED). It then finishes with RESULT_OK and the status and
 * invoice id. A payment it cannot run (unknown token, already paid) finishes with
 * RESULT_CANCELED and no data.
 */
public class PaymentActivity extends Activity {
    public static final String EXTRA_TOKEN = "com.privonor.android.payments.TOKEN";
    public static final String EXTRA_SANDBOX = "com.privonor.android.payments.SANDBOX";
    public static final String EXTRA_REDIRECT_URI_HOST = "com.privonor.android.payments.REDIRECT_URI_HOST";
    public static final String EXTRA_ACTIVITY_TYPE = "com.privonor.android.payments.ACTIVITY_TYPE";
    public static final String EXTRA_FORCE_SYSTEM_BROWSER = "com.privonor.android.payments.FORCE_SYSTEM_BROWSER";
    public static final String EXTRA_ORIENTATION_LOCK = "com.privonor.android.payments.ORIENTATION_LOCK";
    public static final String EXTRA_TWA_IMAGE = "com.privonor.android.payments.TWA_IMAGE";
    public static final String EXTRA_STATUS = "com.privonor.android.payments.STATUS";
    public static final String EXTRA_INVOICE_ID = "com.privonor.android.payments.INVOICE_ID";

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        try {
            final String token = getIntent().getStringExtra(EXTRA_TOKEN);
            if (token == null) {
                throw new IllegalStateException("No payment token given to the payment screen");
            }
            final InvoicesDataResponse invoice = Backend.get().runPaymentScreen(token);
            final XPayments.Status status = invoice.getStatus() == InvoicesDataResponse.Status.DONE
                    ? XPayments.Status.COMPLETED
                    : XPayments.Status.CANCELLED;
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_STATUS, status.name())
                    .putExtra(EXTRA_INVOICE_ID, String.valueOf(invoice.getInvoiceId())));
        } catch (IllegalStateException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
