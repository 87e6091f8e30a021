/*
 * Takes a user who has no email on file through the email screen that follows a correct sign-in. A
 * malformed address and a confirmation that differs are each refused before any request is sent.
 * Two addresses that differ only in letter case are then accepted and lead home.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;

import co.pritavio.androidcore.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class GetEmailFragmentTest extends LoginTestBase {

    @Test
    @Config(qualifiers = "tr-rTR")   // where "I" lowercases to a dotless i
    public void aUserWithoutEmailGivesOneAndSignsIn() {
        LoginActivity login = openLogin();
        type(login, R.id.username, "tnguyen");
        type(login, R.id.password, "password3");
        login.findViewById(R.id.login_button).performClick();
        // The email screen is a fragment swapped into the login container, so the wait checks the
        // container's current fragment instead of looking for a new activity.
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof GetEmailFragment);

        type(login, R.id.email, "tam@nowhere");
        login.findViewById(R.id.next_button).performClick();
        waitForSnackbar(login, R.string.email_not_valid);
        type(login, R.id.email, "Tam.Nguyen@greenplains.example");
        type(login, R.id.confirm_email, "tam.nguyen@greenplains.exampel");
        login.findViewById(R.id.next_button).performClick();
        waitForSnackbar(login, R.string.emails_do_not_match);
        // Both refusals happen before anything is sent, so the commprefs update has not reached
        // the backend yet.
        assertEquals(0, backend.requestCount("PUT", "/v2/auth/user/commprefs"));

        type(login, R.id.email, "TAM.NGUYEN@GREENPLAINS.EXAMPLE");
        type(login, R.id.confirm_email, "tam.nguyen@greenplains.example");
        login.findViewById(R.id.next_button).performClick();
        home(login);
        assertEquals("tnguyen", prefs().getUser().username);
    }
}
