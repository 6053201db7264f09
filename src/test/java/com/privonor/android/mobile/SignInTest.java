/*
 * Checks the SDK's sign-in path with the test host standing in for Android. A first sign-in goes
 * through the login screen, and later token requests reuse the stored token. Backing out of the
 * login screen yields an ERROR result with no retry. Turning off deferred authentication signs in
 * right after connecting, and an expired token is refreshed without opening any screen.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privonor.android.backend.Backend;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.ui.LoginWidgetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Requests a token and waits for its callback; one-element arrays carry the token and the
     * result out because lambdas can only capture effectively final locals, and result[0] is set
     * from what f.await returns.
     */
    private static AuthToken[] token(Fixture f, BillingResult[] result) {
        final AuthToken[] token = new AuthToken[1];
        result[0] = f.await(done -> f.client.getAuthenticationToken((r, t) -> {
            token[0] = t;
            done.accept(r);
        }));
        return token;
    }

    @Test
    public void signsInThroughTheLoginScreenAndThenReusesTheToken() {
        final Fixture f = new Fixture();
        final String token = f.signIn();
        assertEquals(XLogin.getToken(), token);
        assertEquals(2, f.host.openedCount());
        assertEquals(BillingClient.ConnectionState.CONNECTED, f.client.getConnectionState());
        assertTrue(f.client.isReady());

        final BillingResult[] result = new BillingResult[1];
        assertEquals(token, token(f, result)[0].getToken());
        assertEquals(0, result[0].getResponseCode());
        // Still two opened activities: the second token request was answered without another login
        // screen.
        assertEquals(2, f.host.openedCount());
    }

    @Test
    public void cancelledSignInReportsAnErrorWithoutRetrying() {
        final Fixture f = new Fixture().connect();
        f.host.backOutOf(LoginWidgetActivity.class);
        final BillingResult[] result = new BillingResult[1];
        assertNull(token(f, result)[0]);
        assertEquals(BillingClient.BillingResponseCode.ERROR, result[0].getResponseCode());
        // Pumps once more so that a retry, if the client made one, would start an activity and
        // raise the count.
        f.host.pump();
        assertEquals(2, f.host.openedCount());
        assertNull(XLogin.getToken());
    }

    @Test
    public void signsInRightAfterConnectingWhenAuthenticationIsNotDeferred() {
        final Fixture f = new Fixture(Fixture.config(
                ConfigWithoutIntegration.Common.getDefault().withDeferredAuthenticationEnabled(false),
                ConfigWithoutIntegration.Payments.getDefault(), null)).connect();
        f.host.await(() -> XLogin.getToken() != null);
        assertEquals(2, f.host.openedCount());
        assertTrue(f.client.isReady());
    }

    @Test
    public void expiredTokenIsRefreshedOnReauthenticate() {
        final Fixture f = new Fixture();
        final Backend.Session session = Backend.get().signIn("login-1");
        // An expiry of Date(1000), one second after the epoch, makes the stored token long expired
        // and forces the refresh path.
        final LoginInfo expired = new LoginInfo(new AuthToken(session.accessToken), session.refreshToken, new Date(1000));
        final CompletableFuture<Either<BillingResult, AuthPayload>> future = new AuthenticatorWithToken(
                expired, Fixture.loginArgs()).reauthenticate(f.screen.get(), new ThreadPool());
        f.host.await(future::isDone);
        final Either<BillingResult, AuthPayload> result = future.join();
        // No activity opened: the refresh token alone produced the new token, which also becomes
        // XLogin's current one.
        assertEquals(0, f.host.openedCount());
        assertTrue(result.getRight() instanceof AuthPayload.WithNewToken);
        final String refreshed = result.getRight().authenticatorWithToken.authToken.getToken();
        assertNotEquals(session.accessToken, refreshed);
        assertEquals(XLogin.getToken(), refreshed);
    }
}
