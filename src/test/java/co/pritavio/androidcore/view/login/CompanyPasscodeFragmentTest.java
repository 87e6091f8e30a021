/*
 * Follows the change-company path: a settings row or the login screen's select-tenant button
 * finishes the current screen and starts MultiAppActivity. That screen's CompanyPasscodeFragment
 * takes a passcode and starts LoginActivity for that tenant. nextStarted takes the next started
 * intent and checks its target class, and enterPasscode drives one passcode round and builds the
 * login screen it opens. Each screen is built by hand from the intent the one before it started,
 * so the chain runs strictly in order.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.SettingsFragment;
import co.pritavio.androidcore.view.SettingsFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Change company: PreferenceHelper.changeTenant -> MultiAppActivity -> CompanyPasscodeFragment. */
public class CompanyPasscodeFragmentTest extends AppTestBase {

    /**
     * Takes the intent off the activity's queue, so two calls return successive starts. The test
     * fails if that start targets another class or if nothing was started.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Enters the passcode on the passcode screen the intent starts; returns the login screen it opens. */
    private static LoginActivity enterPasscode(Intent multiApp, String passcode) {
        MultiAppActivity activity = Robolectric.buildActivity(MultiAppActivity.class, multiApp).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CompanyPasscodeFragment);
        ((EditText) activity.findViewById(R.id.passcode)).setText(passcode);
        activity.findViewById(R.id.continue_button).performClick();
        // Continue finishes the passcode screen, and the login screen is then built from the
        // intent it started.
        assertTrue(activity.isFinishing());
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(activity, LoginActivity.class)).setup().get();
    }

    @Test
    public void changeCompanyFromSettingsToAGuestTenant() {
        SettingsFragment settings = SettingsFragmentTest.openSettings(signIn("jsmith", "password1"));
        Activity home = settings.getActivity();
        SettingsFragmentTest.clickRow(settings.getListView(), home.getString(R.string.settings_change_tenant_title));
        // Idling the main looper runs the work the click posted before the finishing and cleared
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        PreferenceHelper prefs = PreferenceHelper.getInstance(home);
        // Changing company clears the stored config and API token before any passcode is entered.
        assertNull(prefs.getConfig());
        assertNull(prefs.getApiToken());

        LoginActivity login = enterPasscode(nextStarted(home, MultiAppActivity.class), "guestco");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // For the guest tenant, the login screen goes on to HomeActivity without a form, with the
        // new config stored and guest mode set.
        nextStarted(login, HomeActivity.class);
        assertEquals("guestco", prefs.getConfig().tenant_id);
        assertTrue(prefs.isGuestMode());
    }

    @Test
    public void changeCompanyFromTheLoginScreenPastAnUnknownPasscode() {
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.setMultiTenantId("emailco");
        LoginActivity emailco = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false)).setup().get();
        // This tenant's login screen shows the select-tenant button, which is the entry point
        // tested here.
        assertEquals(View.VISIBLE, emailco.findViewById(R.id.select_tenant).getVisibility());
        emailco.findViewById(R.id.select_tenant).performClick();
        assertTrue(emailco.isFinishing());

        // an unknown company: its config call fails and the passcode screen comes back
        LoginActivity unknown = enterPasscode(nextStarted(emailco, MultiAppActivity.class), "nosuchco");
        waitUntil(() -> shadowOf(unknown).peekNextStartedActivity() != null);
        assertTrue(unknown.isFinishing());   // no splash without a form is left under the passcode screen

        // The retry uses the intent that the failed login started, so the passcode screen driven
        // here is the one that screen sent back to.
        LoginActivity login = enterPasscode(nextStarted(unknown, MultiAppActivity.class), "greenplains");
        // A known tenant's login screen settles on LoginFragment, with that tenant's config
        // stored.
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
        assertEquals("greenplains", prefs.getConfig().tenant_id);
    }
}
