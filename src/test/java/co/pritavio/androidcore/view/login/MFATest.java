package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MFATest extends LoginTestBase {

    /** Signs in as the MFA user; onboarding info is what an onboarding link leaves behind. */
    private LoginActivity signInAsMfaUser(GetOnboardingInfoResponse.Onboarding onboardingInfo) {
        LoginActivity login = openLogin();
        login.setOnboardingInfo(onboardingInfo);
        type(login, R.id.username, "mlopez");
        type(login, R.id.password, "password2");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(() -> visible(login) instanceof MFASendFragment);
        return login;
    }

    private static Fragment visible(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void sendBy(LoginActivity login, int button) {
        login.findViewById(button).performClick();
        waitUntil(() -> visible(login) instanceof MFAVerifyFragment && login.findViewById(R.id.code) != null);
    }

    @Test
    public void aCodeSentByEmailSignsInAndOnlyOnce() {
        LoginActivity login = signInAsMfaUser(null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sms_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.otp_button).getVisibility());

        sendBy(login, R.id.email_button);
        String code = backend.mfaCode("mlopez");
        assertNotNull(code);
        type(login, R.id.code, code);   // six digits submit by themselves
        home(login);
        assertEquals("mlopez", prefs().getUser().username);
        // after MFA the user chain runs once
        assertEquals(1, backend.requestCount("GET", "/v1/user/current"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aWrongCodeIsRefusedAndResendSendsANewOne() {
        LoginActivity login = signInAsMfaUser(null);
        sendBy(login, R.id.sms_button);
        String first = backend.mfaCode("mlopez");
        type(login, R.id.code, first.equals("000000") ? "111111" : "000000");
        waitForSnackbar(login, R.string.error_mfa_verify_generic);
        assertEquals("", ((EditText) login.findViewById(R.id.code)).getText().toString());
        assertNull(prefs().getApiToken());

        login.findViewById(R.id.resend).performClick();
        waitUntil(() -> !first.equals(backend.mfaCode("mlopez")));
        type(login, R.id.code, first);   // the first code no longer works
        waitUntil(() -> "".equals(((EditText) login.findViewById(R.id.code)).getText().toString()));
        type(login, R.id.code, backend.mfaCode("mlopez"));
        home(login);
    }

    @Test
    public void theVerifyScreenUpdatesEmailAndPhoneAndSendsAgain() {
        GetOnboardingInfoResponse.Onboarding info = new GetOnboardingInfoResponse.Onboarding();
        info.email = "maria.lopez@greenplains.example";
        info.mobile_phone_number = "+1 555-010-1002";
        LoginActivity login = signInAsMfaUser(info);
        sendBy(login, R.id.email_button);
        String first = backend.mfaCode("mlopez");

        login.findViewById(R.id.update_commprefs).performClick();
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("update_commprefs") != null);
        DialogFragment fragment = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("update_commprefs");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.phone_number)).setText("not a phone");
        ok.performClick();
        waitUntil(() -> login.getString(R.string.error_commprefs_invalid).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(ok::isEnabled);

        ((EditText) dialog.findViewById(R.id.email_address)).setText("maria@example.org");
        ((EditText) dialog.findViewById(R.id.phone_number)).setText("+1 555-010-2000");
        ok.performClick();
        waitUntil(() -> !first.equals(backend.mfaCode("mlopez")));
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("update_commprefs") == null);
        type(login, R.id.code, backend.mfaCode("mlopez"));
        home(login);
    }
}
