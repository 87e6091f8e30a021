/*
 * Exercises the sign-in screen against the backend. It covers credentials that lead to
 * HomeActivity, field errors and a refused password that keep the screen open, a stored token
 * reused at the next start, tenants that enter without typing anything, and failures in the steps
 * after sign-in. Each test opens LoginActivity through LoginTestBase, types and clicks, then waits
 * for either a Snackbar message or a started HomeActivity. Afterwards it checks the stored
 * preferences and how many requests the backend received.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import co.pritavio.androidcore.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class LoginFragmentTest extends LoginTestBase {

    @Test
    @Config(qualifiers = "fr-rFR")
    public void signInOnTheGroupTenantGoesHome() {
        LoginActivity login = openLogin();
        type(login, R.id.username, "jsmith");
        type(login, R.id.password, "password1");
        login.findViewById(R.id.login_button).performClick();
        home(login);

        assertEquals("jsmith", prefs().getUser().username);
        // the device's locale differs from the user's: the chain stores it
        assertEquals(1, backend.requestCount("PUT", "/v1/user/current/settings"));
        assertNotNull(prefs().getApiToken());
        assertNotNull(prefs().getHomePage());
        assertFalse(prefs().isGuestMode());
        // The login screen finishes itself once HomeActivity has been started.
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirErrors() {
        LoginActivity login = openLogin();
        // With both fields empty only the username error shows. The password error appears only
        // after a username is typed, so the checks run in that order.
        login.findViewById(R.id.login_button).performClick();
        waitForSnackbar(login, R.string.error_username_required);
        type(login, R.id.username, "jsmith");
        login.findViewById(R.id.login_button).performClick();
        waitForSnackbar(login, R.string.error_password_required);
        // Neither empty-field error sends anything to the token endpoint.
        assertEquals(0, backend.requestCount("POST", "/v2/auth/user/token"));

        type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.login_button).performClick();
        waitForSnackbar(login, R.string.error_invalid_credentials);
        // A refused password stores no token and starts no activity.
        assertNull(prefs().getApiToken());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aStoredTokenSignsInAtStartAndWithoutNetworkTheStoredAppOpens() {
        signIn("jsmith", "password1");
        // next start: the stored token goes straight on to the user chain
        home(openLogin());

        // The backend is stopped after one successful start, yet the test still expects the second
        // start to reach HomeActivity.
        backend.stop();
        home(openLogin());
    }

    @Test
    public void guestsEnterATenantThatIsNotAGroupPlan() {
        // The tenant is set in preferences before the screen opens, so the first start already
        // uses it and no field is typed.
        prefs().setMultiTenantId("guestco");
        home(openLogin());
        assertTrue(prefs().isGuestMode());
        assertNull(prefs().getApiToken());
        assertNotNull(prefs().getHomePage());
        // of the home page's seven components, the members' one and the web-only one are dropped
        assertEquals(5, prefs().getPageById("guest-home").components.size());
    }

    @Test
    public void theBasePlanSignsInWithItsPlaceholderAccount() {
        // This tenant also enters without typing, but unlike the guest tenant it ends with an API
        // token stored.
        prefs().setMultiTenantId("baseco");
        home(openLogin());
        assertNotNull(prefs().getApiToken());
        assertNotNull(prefs().getHomePage());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aFailedLocaleUpdateGoesOnAndAnEmptyApplicationAnswerShowsAnError() {
        // Queued answers make the locale update fail with 500 and give the application request an
        // empty body. The test expects the first failure to be passed over and the second one to
        // stop the sign-in.
        backend.answerNext("PUT", "/v1/user/current/settings", 500, "{}");
        backend.answerNext("GET", "/v1/user/app", 200, "");
        LoginActivity login = openLogin();
        type(login, R.id.username, "jsmith");
        type(login, R.id.password, "password1");
        login.findViewById(R.id.login_button).performClick();
        waitForSnackbar(login, R.string.error_generic);
        // Reaching the application request once proves the 500 on the locale update did not end
        // the chain.
        assertEquals(1, backend.requestCount("GET", "/v1/user/app"));
        // After the error, the latest dialog is no longer showing and no HomeActivity has been
        // started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
