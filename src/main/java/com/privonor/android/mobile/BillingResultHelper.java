/*
 * Fixed BillingResult values that the client's operations return, built once when the class loads
 * and shared by every caller. BillingResult has only final fields and no setters, so one instance
 * can be handed out many times. Caller mistakes use DEVELOPER_ERROR, and capabilities that are
 * missing use FEATURE_NOT_SUPPORTED.
 */
package com.privonor.android.mobile;

/**
 * Shared constant results.
 */
final class BillingResultHelper {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private BillingResultHelper() {}

    static final BillingResult OK = BillingResult.create(
            BillingClient.BillingResponseCode.OK, "OK");
    /**
     * The message tells the caller that this client cannot be reused and a new one must be
     * created.
     */
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "The client has been closed, create a new one");
    /**
     * Starting a second connection while one is still in progress is a caller error, so the code
     * is DEVELOPER_ERROR.
     */
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "The client is already connecting");
    static final BillingResult NOT_SUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported");
    static final BillingResult INVALID_PAYMENT_TOKEN = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid payment token");
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "No product specified");
    /**
     * A purchase naming more than one product is a caller error, not an unsupported feature.
     */
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Only one product per purchase is supported");
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported");
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported");
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "In-app messages are not supported");
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Billing config is not supported");
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Price change confirmation is not supported");
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Alternative billing is not supported");
    /**
     * Used for a feature name the client does not know, unlike the FEATURE_NOT_SUPPORTED results
     * above, which are for known features that are not available.
     */
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");
}
