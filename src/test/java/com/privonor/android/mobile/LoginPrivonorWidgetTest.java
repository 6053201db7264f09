package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.privonor.android.backend.Backend;
import com.privonor.android.login.XLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LoginPrivonorWidgetTest {
    private Activity activity;
    private TestHost host;

    @Before
    public void setUp() {
        Backend.get().reset();
        final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
        host = new TestHost(screen);
    }

    /**
     * The reference stays null until the callback delivers its Either, so the wait ends on the
     * first answer.
     */
    private Either<Error, LoginInfo> await(Consumer<Consumer<Either<Error, LoginInfo>>> call) {
        final AtomicReference<Either<Error, LoginInfo>> result = new AtomicReference<>();
        call.accept(result::set);
        host.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Only the open mode differs between calls; the rest of the arguments come from
     * Fixture.loginArgs.
     */
    private Either<Error, LoginInfo> start(Context context, LoginPrivonorWidget.OpenMode mode) {
        return await(done -> LoginPrivonorWidget.start(context, Fixture.loginArgs().withOpenMode(mode), done));
    }

    private Either<Error, LoginInfo> refresh(LoginInfo info, boolean interactiveFallback) {
        return await(done -> LoginPrivonorWidget.refreshToken(
                info, activity, Fixture.loginArgs(), interactiveFallback, done));
    }

    /**
     * Signs in on the backend directly with the same login id that loginArgs uses, then stores the
     * tokens in XLogin, as an earlier login would, without opening any screen.
     */
    private Backend.Session storeSession() {
        final Backend.Session session = Backend.get().signIn("login-1");
        XLogin.setTokenData(session.accessToken, session.refreshToken, session.expirySecs);
        return session;
    }

    @Test
    public void silentUsesOnlyTheStoredToken() {
        // With nothing stored, Silent fails instead of falling back to a screen.
        assertTrue(start(activity, LoginPrivonorWidget.OpenMode.Silent).isLeft());
        final Backend.Session session = storeSession();
        final LoginInfo info = start(activity, LoginPrivonorWidget.OpenMode.Silent).getRight();
        assertEquals(session.accessToken, info.getToken().getToken());
        assertEquals(session.refreshToken, info.getRefreshToken().get());
        // The expiry is kept in seconds, so it is multiplied by 1000 for Date's milliseconds.
        assertEquals(new Date(session.expirySecs * 1000L), info.getTokenExpiryTime().get());
        // An expiry of 1 second after the epoch is long past, so Silent must now reject the stored
        // token.
        XLogin.setTokenData(session.accessToken, session.refreshToken, 1);
        assertTrue(start(activity, LoginPrivonorWidget.OpenMode.Silent).isLeft());
        // None of the three silent attempts opened a screen.
        assertEquals(0, host.openedCount());
    }

    @Test
    public void fallbackAndInteractiveOpenTheLoginScreen() {
        final String first = start(activity, LoginPrivonorWidget.OpenMode.SilentWithInteractiveFallback)
                .getRight().getToken().getToken();
        // One login through the screen raises the count by two: 0 to 2 here, then 2 to 4 for the
        // interactive login below.
        assertEquals(2, host.openedCount());
        assertEquals(XLogin.getToken(), first);
        final String second = start(activity, LoginPrivonorWidget.OpenMode.Interactive)
                .getRight().getToken().getToken();
        assertEquals(4, host.openedCount());
        // Interactive logs in again even though a valid token is stored, which yields a new token.
        assertNotEquals(first, second);
        assertEquals(XLogin.getToken(), second);
    }

    @Test
    public void contextThatIsNotAnActivityFails() {
        // An application Context is not an Activity, so start fails before opening anything.
        assertTrue(start(RuntimeEnvironment.getApplication(), LoginPrivonorWidget.OpenMode.Interactive).isLeft());
        assertEquals(0, host.openedCount());
    }

    @Test
    public void refreshWithARefreshTokenGetsANewTokenFromTheBackend() {
        final Backend.Session session = storeSession();
        // Only the tokens matter here; the expiry is just the current time.
        final LoginInfo old = new LoginInfo(new AuthToken(session.accessToken), session.refreshToken, new Date());
        final LoginInfo info = refresh(old, false).getRight();
        // The refresh returns a new access token, which XLogin now holds too.
        assertNotEquals(session.accessToken, info.getToken().getToken());
        assertEquals(XLogin.getToken(), info.getToken().getToken());
        // The test fails if this backend call with the new token throws.
        Backend.get().getInventory(Fixture.PROJECT_ID, info.getToken().getToken(), 10, 0);
        // A second refresh from the same old info fails.
        assertTrue(refresh(old, false).isLeft());
        assertEquals(0, host.openedCount());
    }

    @Test
    public void refreshWithoutARefreshTokenFailsOrOpensTheLoginScreen() {
        // No refresh token and no expiry, so refreshing can only fail or fall back to the screen.
        final LoginInfo stale = new LoginInfo(new AuthToken("stale"), null, null);
        assertTrue(refresh(stale, false).isLeft());
        assertEquals(0, host.openedCount());
        // With the interactive fallback allowed, the same stale info leads to one login through
        // the screen, raising the count by two.
        final String token = refresh(stale, true).getRight().getToken().getToken();
        assertEquals(XLogin.getToken(), token);
        assertEquals(2, host.openedCount());
    }
}
