package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The support menu on "forgot", the forgot-password dialog and the reset link. */
public class PasswordResetTest extends LoginTestBase {

    private static void chooseSupportOption(LoginActivity login, int which) {
        login.findViewById(R.id.forgot_username).performClick();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(LoginActivity login, String tag) {
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void toast(int stringId) {
        waitUntil(() -> RuntimeEnvironment.getApplication().getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactSupportWritesAnEmail() {
        LoginActivity login = openLogin();
        chooseSupportOption(login, 1);
        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Green Plains Login Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void forgotPasswordSendsAResetLinkAndItsForgotEmailLinkReonboards() {
        LoginActivity login = openLogin();
        chooseSupportOption(login, 0);
        AlertDialog forgot = dialog(login, "forgot_password");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.error_email_required);
        assertEquals(0, backend.requestCount("POST", "/v1/auth/user/forgot"));

        ((EditText) forgot.findViewById(R.id.edit)).setText("jsmith");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSnackbar(login, R.string.forgot_password_sent);
        assertNotNull(backend.resetToken("jsmith"));

        chooseSupportOption(login, 0);
        forgot = dialog(login, "forgot_password");
        View forgotEmail = forgot.findViewById(R.id.forgot_email);
        assertEquals(View.VISIBLE, forgotEmail.getVisibility());
        forgotEmail.performClick();
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LookupAnonymousUserFragment);
    }

    private LoginActivity openResetLink(String token) {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + RuntimeEnvironment.getApplication().getString(R.string.hostname)
                        + "/reset-password/reset-user/" + token))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return openLogin(link);
    }

    private static void enter(AlertDialog reset, String password, String confirm) {
        ((EditText) reset.findViewById(R.id.new_password)).setText(password);
        ((EditText) reset.findViewById(R.id.confirm_password)).setText(confirm);
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theResetLinkSetsANewPasswordAndSignsIn() throws Exception {
        // the email the forgot dialog asks for
        Utils.getUserServiceWithURL(backend.baseUrl())
                .forgotPassword(ForgotPasswordRequest.newPasswordRequest("jsmith", "greenplains")).execute();
        LoginActivity login = openResetLink(backend.resetToken("jsmith"));
        enter(dialog(login, "reset_password"), "new-password", "new-password");
        home(login);
        assertEquals("jsmith", prefs().getUser().username);
    }

    @Test
    public void theResetDialogChecksMatchLengthAndToken() {
        LoginActivity login = openResetLink("no-such-token");
        AlertDialog reset = dialog(login, "reset_password");
        enter(reset, "new-password", "new-passw0rd");
        toast(R.string.passwords_do_not_match);
        enter(reset, "short", "short");
        toast(R.string.password_length_error);
        assertEquals(0, backend.requestCount("POST", "/v1/auth/user/reset"));

        enter(reset, "new-password", "new-password");
        toast(R.string.error_reset_password);
        assertTrue(reset.isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // an error page that is no error body, then an empty one: the dialog comes back each time
        backend.answerNext("POST", "/v1/auth/user/reset", 500, "<html><body>Server Error</body></html>");
        enter(reset, "new-password", "new-password");
        toast(R.string.error_generic);
        backend.answerNext("POST", "/v1/auth/user/reset", 502, "");
        enter(reset, "new-password", "new-password");
        toast(R.string.error_reset_password);
        assertTrue(reset.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
