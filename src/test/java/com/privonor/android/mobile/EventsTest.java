package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privonor.android.backend.Backend;
import com.privonor.android.mobile.Config.Integration.Privonor.Events;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final String GIFT = "gift";
    /**
     * Period handed to QueryPeriod; waits of 10 * PERIOD go through waitMillis and so last 200 ms.
     */
    private static final long PERIOD = 20;

    /**
     * The events listener appends here; a copy-on-write list keeps adds and the test's reads from
     * interfering, whichever thread calls the listener.
     */
    private final List<PrivonorEvent> seen = new CopyOnWriteArrayList<>();
    private Fixture f;
    private String token;

    /**
     * A null period passes no QueryPeriod at all, so only the profile, if any, drives polling;
     * tearDown relies on this having set f.
     */
    private void start(Long period, Events.QueryProfile expecting, boolean freeHandling) {
        final Events events = new Events(period != null ? new Events.QueryPeriod(period) : null, expecting, freeHandling,
                event -> seen.add(event));
        f = new Fixture(Fixture.config(ConfigWithoutIntegration.Common.getDefault(),
                ConfigWithoutIntegration.Payments.getDefault(), events));
        // Added after the Fixture because the Fixture constructor resets the backend; the null
        // price makes the gift claimable as a free item.
        Backend.get().addItem(Fixture.PROJECT_ID, GIFT, "Gift", "virtual_good", null, "USD");
        token = f.signIn();
    }

    @After
    public void tearDown() {
        f.client.endConnection();
    }

    /**
     * Relies on start having signed in; arming payNextPayment before the launch is what lets the
     * flow end as paid.
     */
    private List<Purchase> buyGem() {
        Backend.get().payNextPayment();
        assertEquals(0, f.client.launchBillingFlow(f.screen.get(), f.flowParams(f.products(Fixture.GEM).get(0)))
                .getResponseCode());
        final int index = f.awaitUpdate();
        assertEquals(0, f.updateResults.get(index).getResponseCode());
        return f.updatePurchases.get(index);
    }

    private long claimGift() {
        return Backend.get().claimFreeItem(Fixture.PROJECT_ID, token, GIFT);
    }

    private void waitMillis(long millis) {
        // A monotonic deadline, e.g. 200 ms becomes now plus 200,000,000 ns, waited out through
        // host.await instead of sleeping the thread.
        final long until = System.nanoTime() + millis * 1_000_000L;
        f.host.await(() -> System.nanoTime() > until);
    }

    /**
     * One event still listed on the backend after ten periods means no poll took the gift's event.
     */
    private void assertGiftEventNotTaken() {
        waitMillis(10 * PERIOD);
        assertEquals(1, Backend.get().takeUserEvents(Fixture.PROJECT_ID, token).size());
    }

    @Test
    public void paidPurchaseArrivesOnceByEventAndTheListenerSeesOtherEvents() {
        start(PERIOD, null, false);
        assertEquals(List.of(Fixture.GEM), buyGem().get(0).getProducts());
        final long giftOrderId = claimGift();
        f.host.await(() -> !seen.isEmpty());
        // Pumps queued work so that a second update for the gem, if any, would land before the
        // count below.
        f.host.pump();
        // A single update shows the paid order came once, through the flow, and not again through
        // polling.
        assertEquals(1, f.updateResults.size());
        // With free handling off, the free order goes only to the listener.
        assertEquals(1, seen.size());
        assertEquals(PrivonorEvent.Type.FREE_ORDER, seen.get(0).getType());
        assertEquals(giftOrderId, seen.get(0).getOrderId());
        assertEquals(GIFT, seen.get(0).getSku());
    }

    @Test
    public void handledFreePurchaseArrivesWhileFocusedAndPollingStopsAtEndConnection() {
        start(PERIOD, null, true);
        // With the screen paused, the claimed gift must not reach onPurchasesUpdated; it arrives
        // only after resume.
        f.screen.pause();
        claimGift();
        waitMillis(10 * PERIOD);
        assertTrue(f.updateResults.isEmpty());
        f.screen.resume();
        final int index = f.awaitUpdate();
        assertEquals(List.of(GIFT), f.updatePurchases.get(index).get(0).getProducts());
        // After endConnection, a new gift must stay untaken on the backend, so polling has
        // stopped.
        f.client.endConnection();
        claimGift();
        assertGiftEventNotTaken();
        assertEquals(1, f.updateResults.size());
        // With free handling on, the free order went to onPurchasesUpdated and never to the
        // listener.
        assertTrue(seen.isEmpty());
    }

    @Test
    public void expectingPurchasesProfileAloneDeliversThePurchaseThenEnds() {
        // No period, only the profile: once the purchase is delivered and the 600 ms pause has
        // passed, a new free order must go untaken.
        start(null, new Events.QueryProfile(new Events.QueryPeriod(PERIOD), 500, 0), false);
        assertEquals(List.of(Fixture.GEM), buyGem().get(0).getProducts());
        waitMillis(600);
        claimGift();
        assertGiftEventNotTaken();
    }
}
