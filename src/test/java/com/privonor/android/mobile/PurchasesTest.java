/*
 * Tests queryPurchasesAsync, consumeAsync and several unsupported calls. setUp builds a fresh
 * Fixture for each test and tearDown ends its connection. buyGem signs in and completes one paid
 * gem purchase, so owned then finds one purchase. consume and the unsupported calls go through
 * Fixture.await, which waits for the callback's single answer.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.privonor.android.backend.Backend;
import com.privonor.android.inventory.XInventory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private Fixture f;

    @Before
    public void setUp() {
        f = new Fixture();
    }

    @After
    public void tearDown() {
        f.client.endConnection();
    }

    /**
     * Signs in on its own, so tests that do not buy never sign in.
     */
    private void buyGem() {
        f.signIn();
        Backend.get().payNextPayment();
        final BillingFlowParams params = f.flowParams(f.products(Fixture.GEM).get(0));
        assertEquals(0, f.client.launchBillingFlow(f.screen.get(), params).getResponseCode());
        assertEquals(0, f.updateResults.get(f.awaitUpdate()).getResponseCode());
    }

    private void queryPurchases(List<List<Purchase>> answers) {
        // Keeps only the list; the result is ignored.
        f.client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (r, list) -> answers.add(list));
    }

    /**
     * Answers are collected per call, so the first answer is this query's list.
     */
    private List<Purchase> owned() {
        final List<List<Purchase>> answers = new ArrayList<>();
        queryPurchases(answers);
        f.host.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private BillingResult consume(String token, String[] answeredToken) {
        return f.await(done -> f.client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                (r, t) -> {
                    answeredToken[0] = t;
                    done.accept(r);
                }));
    }

    /**
     * Replaces the result with code 99 unless the callback runs on the main looper, so the -2
     * checks below also prove main-thread delivery.
     */
    private static BillingResult onMain(BillingResult result) {
        return Looper.myLooper() == Looper.getMainLooper() ? result : BillingResult.create(99, "not on the main thread");
    }

    @Test
    public void queryListsOwnedPurchasesAndConcurrentCallsShareOneQuery() {
        buyGem();
        final List<List<Purchase>> answers = new ArrayList<>();
        // The inventory answers only once both calls have joined the query.
        synchronized (XInventory.class) {
            queryPurchases(answers);
            queryPurchases(answers);
            // The 100 ms wait holds the XInventory lock, giving both calls time to join before the
            // inventory answers.
            final long until = System.nanoTime() + 100_000_000L;
            f.host.await(() -> System.nanoTime() > until);
        }
        f.host.await(() -> answers.size() == 2);
        // Both calls got the same list instance, so one query served them.
        assertSame(answers.get(0), answers.get(1));
        assertEquals(1, answers.get(0).size());
        assertEquals(List.of(Fixture.GEM), answers.get(0).get(0).getProducts());
    }

    @Test
    public void consumeTakesTheItemOutOnceAndRejectsForeignTokens() {
        buyGem();
        final String token = owned().get(0).getPurchaseToken();
        final String[] answered = new String[1];
        assertEquals(0, consume(token, answered).getResponseCode());
        assertEquals(token, answered[0]);
        assertTrue(owned().isEmpty());
        // Consuming the same token again gives a different code, 8, because the item is already
        // gone.
        assertEquals(8, consume(token, answered).getResponseCode());
        // A string that is not a purchase token gives code 6.
        assertEquals(6, consume("not-a-purchase-token", answered).getResponseCode());
    }

    @Test
    public void unsupportedCallsAnswerNotSupportedOnTheMainThread() {
        final BillingResult ack = f.await(done -> f.client.acknowledgePurchase(
                new AcknowledgePurchaseParams(), r -> done.accept(onMain(r))));
        final BillingResult config = f.await(done -> f.client.getBillingConfigAsync(
                new GetBillingConfigParams(), (r, country) -> done.accept(onMain(r))));
        final BillingResult history = f.await(done -> f.client.queryPurchaseHistoryAsync(
                new QueryPurchaseHistoryParams(), (r, list) -> done.accept(onMain(r))));
        // Each of the three calls answers -2 without needing a connection or sign-in.
        assertEquals(-2, ack.getResponseCode());
        assertEquals(-2, config.getResponseCode());
        assertEquals(-2, history.getResponseCode());
    }
}
