/*
 * Drives the change-password dialog opened from Settings. openDialog signs in, taps the Settings
 * row and returns the AlertDialog of the fragment tagged change_password. submit fills the three
 * fields and presses the positive button. signInStatus asks the backend directly whether a
 * password works, so each outcome is confirmed on the server and not only by the toast.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordDialogTest extends AppTestBase {

    private AlertDialog openDialog() {
        SettingsFragment settings = SettingsFragmentTest.openSettings(signIn("jsmith", "password1"));
        SettingsFragmentTest.clickRow(settings.getListView(), settings.getString(R.string.settings_change_password_title));
        // The dialog fragment is added through a transaction, so the test waits for it before
        // reading its dialog.
        waitUntil(() -> settings.getParentFragmentManager().findFragmentByTag("change_password") != null);
        return (AlertDialog) ((ChangePasswordDialog) settings.getParentFragmentManager().findFragmentByTag("change_password")).getDialog();
    }

    private static void submit(AlertDialog dialog, String current, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The HTTP status the stand-in gives jsmith's sign-in with that password. */
    private int signInStatus(String password) throws Exception {
        // Sends jsmith's basic-auth credentials with the stored token request and returns only the
        // HTTP status code.
        return Utils.getUserServiceWithURL(backend.baseUrl()).getToken(new Credentials("jsmith", password).getBasicAuth(),
                "greenplains", PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getTokenRequest())
                .execute().code();
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        AlertDialog dialog = openDialog();
        submit(dialog, "password1", "new-password9", "new-password9");
        // The dialog closing marks success, and the toast is read only after it has closed.
        waitUntil(() -> !dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The old password is now refused with 403 and the new one accepted with 200.
        assertEquals(403, signInStatus("password1"));
        assertEquals(200, signInStatus("new-password9"));
    }

    @Test
    public void mismatchShortWrongCurrentAndUnsentPasswordsAreRefused() throws Exception {
        AlertDialog dialog = openDialog();
        submit(dialog, "password1", "new-password9", "new-password8");
        // A mismatch is refused before any request is sent, so the toast is there at once and
        // nothing is waited for.
        assertEquals(dialog.getContext().getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        submit(dialog, "password1", "1234567", "1234567");
        // Seven characters is too short, so the length check refuses it.
        assertEquals(dialog.getContext().getString(R.string.password_length_error), ShadowToast.getTextOfLatestToast());

        // the stand-in answers INVALID_PASSWORD; the fields come back for another try
        submit(dialog, "password0", "new-password9", "new-password9");
        waitUntil(() -> dialog.getContext().getString(R.string.error_change_password_current).equals(ShadowToast.getTextOfLatestToast()));
        // After a refused request the dialog stays open with its fields shown.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.new_password_layout).getVisibility());
        // password1 still signs in, so the server kept the old password.
        assertEquals(200, signInStatus("password1"));

        // the server can't be reached: the generic error, and the fields come back
        backend.stop();
        // The input is the same valid input as in the success test, so only the stopped backend
        // makes this attempt fail.
        submit(dialog, "password1", "new-password9", "new-password9");
        waitUntil(() -> dialog.getContext().getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.new_password_layout).getVisibility());
    }
}
