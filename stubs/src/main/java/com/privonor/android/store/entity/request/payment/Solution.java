// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

/**
 * The payment solution an order is made for.
 */
public abstract class Solution {
    private Solution() {
    }

    public static final class BuyButton extends Solution {
        public static final BuyButton INSTANCE = new BuyButton();

        private BuyButton() {
        }

        @Override
        public String toString() {
            return "buy_button";
        }
    }
}
