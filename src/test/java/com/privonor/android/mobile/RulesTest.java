/*
 * Pins down helper behaviour under Robolectric: how a wrong-connection-state message joins its
 * prefix, which item types map to the "inapp" product type, how long and invoice-id parsing turn
 * bad input into empty, and which levels the logger lets through at a threshold.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Shared tail of every expected message; its first letter is left off because the cases below
     * expect either "W" or " w" before it, depending on the prefix.
     */
    private static final String REST = "rong connection state (expected=Connected current=Closed)";

    /**
     * Fixes the expected and current states, so only the prefix varies from case to case.
     */
    private static String wrongState(String prefix) {
        return MiscUtils.buildWrongConnectionStateErrorMessage(
                prefix, "Connected", BillingConnectionStatePrivonor.Closed.getInstance());
    }

    @Test
    public void wrongStateMessageJoinsPrefix() {
        // Per these cases, "[Consume]" and "Error. " are followed directly by a capital W,
        // "Billing" gets a space and a lowercase w, and a null prefix leaves just the space.
        assertEquals("[Consume]W" + REST, wrongState("[Consume]"));
        assertEquals("Error. W" + REST, wrongState("Error. "));
        assertEquals("Billing w" + REST, wrongState("Billing"));
        assertEquals(" w" + REST, wrongState(null));
    }

    @Test
    public void itemTypeMapsToInappOnly() {
        // Mixed-case "Virtual_Good" and upper-case "VIRTUAL_CURRENCY" both map, so the match is
        // expected to ignore case.
        assertEquals(Optional.of("inapp"), MiscUtils.convPrivonorItemTypeToProductType("Virtual_Good"));
        assertEquals(Optional.of("inapp"), MiscUtils.convPrivonorItemTypeToProductType("VIRTUAL_CURRENCY"));
        assertEquals(Optional.empty(), MiscUtils.convPrivonorItemTypeToProductType("bundle"));
    }

    @Test
    public void parseLongGivesEmptyForBadInput() {
        // 9223372036854775808 is Long.MAX_VALUE plus one, so overflow must give empty; the input
        // is the assertion message, which shows the failing case.
        for (String bad : new String[] {null, "", "12a", "9223372036854775808"}) {
            assertEquals(bad, Optional.empty(), MiscUtils.parseLong(bad));
        }
        assertEquals(Optional.of(-42L), MiscUtils.parseLong("-42"));
        assertEquals(Optional.of(7L), MiscUtils.parseLong("+7"));
    }

    private static Optional<Long> invoiceId(String extra) {
        return MiscUtils.extractInvoiceIdFromResult(
                XPayments.Result.fromResultIntent(new Intent().putExtra(PaymentActivity.EXTRA_INVOICE_ID, extra)));
    }

    @Test
    public void invoiceIdFromPaymentResult() {
        assertEquals(Optional.of(42L), invoiceId("42"));
        assertEquals(Optional.empty(), invoiceId(null));
        assertEquals(Optional.empty(), invoiceId("x"));
    }

    @Test
    public void loggerAllowsThresholdAndAbove() {
        try {
            Logger.init(LogLevel.INFO);
            assertTrue(Logger.isAllowed(LogLevel.ERROR));
            assertTrue(Logger.isAllowed(LogLevel.WARN));
            assertTrue(Logger.isAllowed(LogLevel.INFO));
            assertFalse(Logger.isAllowed(LogLevel.DEBUG));
            assertFalse(Logger.isAllowed(LogLevel.VERBOSE));
        } finally {
            // The logger level is global state, so it is set back to ERROR even when an assertion
            // fails.
            Logger.init(LogLevel.ERROR);
        }
    }
}
