/*
 * Tests product detail queries: the order and price fields of the results, unknown SKUs with
 * skipping on and off, item types that are not offered, and sharing of one request between
 * concurrent identical queries. query starts a call without waiting, and queryOnce waits for an
 * answer that must be a failure. pendingQueries reads the client's internal request map by
 * reflection, so a test can hold the backend until both queries have joined.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.privonor.android.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Builds the product list in the order given, which is the order the results must follow.
     */
    private static QueryProductDetailsParams params(String... skus) {
        final List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String sku : skus) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(list).build();
    }

    /** Starts a query; the answer's result and list land in the arrays. */
    private static void query(Fixture f, QueryProductDetailsParams params, BillingResult[] result, List<?>[] list) {
        // The list is stored before the result, so anyone who sees a non-null result also sees the
        // list.
        f.client.queryProductDetailsAsync(params, (r, l) -> {
            list[0] = l;
            result[0] = r;
        });
    }

    private static BillingResult queryOnce(Fixture f, String... skus) {
        final BillingResult[] result = new BillingResult[1];
        final List<?>[] list = new List<?>[1];
        query(f, params(skus), result, list);
        f.host.await(() -> result[0] != null);
        // Failed queries answer with a null list.
        assertNull(list[0]);
        return result[0];
    }

    @Test
    public void queriedProductsComeInTheOrderAskedWithTheirPrices() {
        // By default unknown SKUs are skipped, so three asked give two back, coin then gem, in the
        // order asked.
        final List<ProductDetails> products = new Fixture().connect().products(Fixture.COIN, "unknown", Fixture.GEM);
        assertEquals(2, products.size());
        final ProductDetails coin = products.get(0), gem = products.get(1);
        // The virtual_currency item comes back as type inapp, with its price formatted as $0.50
        // and kept as an exact BigDecimal.
        assertEquals(List.of(Fixture.COIN, "Coin", "inapp", "$0.50", new BigDecimal("0.50"), "USD"),
                List.of(coin.getProductId(), coin.getName(), coin.getProductType(),
                        coin.getFormattedPrice(), coin.getPriceAmount(), coin.getPriceCurrencyCode()));
        assertEquals(List.of(Fixture.GEM, "Gem", "$1.99"), List.of(gem.getProductId(), gem.getName(), gem.getFormattedPrice()));
    }

    @Test
    public void unknownSkuFailsWhenNotSkippedAndOtherItemTypesAreNotOffered() {
        // With skipping off, one unknown SKU fails the whole query.
        final Fixture strict = new Fixture(Fixture.config(
                ConfigWithoutIntegration.Common.getDefault().withSkipNonExistentProductsOnQuery(false),
                ConfigWithoutIntegration.Payments.getDefault(), null)).connect();
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, queryOnce(strict, Fixture.GEM, "unknown").getResponseCode());

        final Fixture f = new Fixture().connect();
        // The bundle item type is not offered, so querying it alone fails even though it exists on
        // the backend.
        Backend.get().addItem(Fixture.PROJECT_ID, "pack", "Pack", "bundle", "4.99", "USD");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, queryOnce(f, "pack").getResponseCode());
    }

    @Test
    public void concurrentIdenticalQueriesShareOneRequest() {
        final Fixture f = new Fixture();
        // Signed in, so the client reaches the AuthenticatedWithProducts state that pendingQueries
        // inspects.
        f.signIn();
        final QueryProductDetailsParams params = params(Fixture.GEM, Fixture.COIN);
        final BillingResult[] first = new BillingResult[1], second = new BillingResult[1];
        final List<?>[] firstList = new List<?>[1], secondList = new List<?>[1];
        // The catalog fetch waits on the backend until both queries have joined the request.
        synchronized (Backend.get()) {
            query(f, params, first, firstList);
            // A separately built but equal params object: sharing depends on the params'
            // signature, not on the same instance.
            query(f, params(Fixture.GEM, Fixture.COIN), second, secondList);
            // Holding the backend's lock until the request's count reaches 2 ensures the second
            // query joins before any answer.
            f.host.await(() -> pendingQueries(f, params) == 2);
        }
        f.host.await(() -> first[0] != null && second[0] != null);
        assertEquals(0, first[0].getResponseCode());
        assertEquals(2, firstList[0].size());
        // Both callbacks get the very same list instance, which shows a single request served
        // both.
        assertSame(firstList[0], secondList[0]);
    }

    /**
     * Reads the private impl field and, under the impl's monitor, the reference count of the
     * request stored for this params' signature; it returns 0 when the state is not
     * AuthenticatedWithProducts or no such request exists.
     */
    private static int pendingQueries(Fixture f, QueryProductDetailsParams params) {
        try {
            final Field field = BillingClient.class.getDeclaredField("impl");
            field.setAccessible(true);
            final Object impl = field.get(f.client);
            synchronized (impl) {
                final IBillingConnectionState state = ((IBillingClientImpl) impl).getBillingConnectionState();
                final QueryProductsDetailsRequest request = state instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts
                        ? ((BillingConnectionStatePrivonor.AuthenticatedWithProducts) state).productsRequests.get(params.getSignature())
                        : null;
                return request != null ? request.refCount : 0;
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of reading as zero pending queries.
            throw new AssertionError(e);
        }
    }
}
