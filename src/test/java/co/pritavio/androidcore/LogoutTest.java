/*
 * Checks logout end to end. jsmith signs in and opens Settings, and getUser first proves the token
 * valid with a 200. The Logout row must then finish HomeActivity, start LoginActivity and clear
 * the stored token and user. Afterwards the same token must get a 401 from the backend.
 */
package co.pritavio.androidcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import co.pritavio.androidcore.view.SettingsFragment;
import co.pritavio.androidcore.view.SettingsFragmentTest;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;

import java.io.IOException;

/** Utils.logout, as the Settings entry runs it. */
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        SettingsFragment settings = SettingsFragmentTest.openSettings(signIn("jsmith", "password1"));
        Activity home = settings.getActivity();
        PreferenceHelper prefs = PreferenceHelper.getInstance(home);
        // The token is read before logout, because afterwards getApiToken returns null.
        String token = prefs.getApiToken().getTokenForAuthorization();
        UserService service = Utils.getUserServiceWithURL(backend.baseUrl());
        assertEquals(200, service.getUser(token).execute().code());

        SettingsFragmentTest.clickRow(settings.getListView(), home.getString(R.string.settings_logout_title));

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.getApiToken());
        assertNull(prefs.getUser());
        // the stand-in forgets the token
        waitUntil(() -> {
            try {
                return service.getUser(token).execute().code() == 401;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
