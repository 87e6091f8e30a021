/*
 * Helpers shared by the login tests. They open LoginActivity with Robolectric, type into its
 * fields, wait for HomeActivity to be started, and find a Snackbar's text anywhere in the window.
 * Every wait goes through waitUntil, so each helper returns only once its condition holds.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opening the login screen, typing, and reading what it shows, for the login area's tests. */
abstract class LoginTestBase extends AppTestBase {

    protected PreferenceHelper prefs() {
        // Looked up on each call from the test application, so it reads whatever the activities
        // under test have written.
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts the login screen as LaunchActivity does and waits for its config call to end. */
    protected LoginActivity openLogin(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Either condition ends the wait. A fragment in the manager means the screen stays; a
        // started activity means LoginActivity moved straight on, as with a stored token or a
        // tenant that needs no sign-in.
        waitUntil(() -> !login.getSupportFragmentManager().getFragments().isEmpty()
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    protected LoginActivity openLogin() {
        return openLogin(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false));
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the activity to start HomeActivity and returns the intent. */
    protected static Intent home(Activity a) {
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later peek sees
        // only activities started after this one.
        Intent next = shadowOf(a).getNextStartedActivity();
        // Fails the test if the first started activity is anything other than HomeActivity.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits until a Snackbar in the activity shows the string. */
    protected static void waitForSnackbar(Activity a, int stringId) {
        // The string is resolved once, in the activity's current locale, before polling begins.
        String text = a.getString(stringId);
        // The search starts at the decor view, so a Snackbar anywhere in the window is found.
        waitUntil(() -> snackbarShows(a.getWindow().getDecorView(), text));
    }

    /**
     * Depth-first search. A view with the Snackbar text id is compared as a whole, any other
     * ViewGroup is searched child by child, and the first match ends the walk. Any other leaf
     * counts as no match.
     */
    private static boolean snackbarShows(View v, String text) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) {
            return text.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (snackbarShows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
