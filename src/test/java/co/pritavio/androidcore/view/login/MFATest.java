/*
 * Covers the second sign-in step for the MFA user: the send screen offering methods, and the
 * verify screen taking a six-digit code either typed or returned from the SMS consent screen. It
 * also covers a refused code with a resend, and the dialog that changes email and phone before
 * sending again. signInAsMfaUser types the credentials and waits for MFASendFragment; sendBy then
 * picks a method and waits for MFAVerifyFragment. Codes are read from backend.mfaCode, so each
 * step uses whatever code was issued last rather than a fixed value.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MFATest extends LoginTestBase {

    /** Signs in as the MFA user; onboarding info is what an onboarding link leaves behind. */
    private LoginActivity signInAsMfaUser(GetOnboardingInfoResponse.Onboarding onboardingInfo) {
        LoginActivity login = openLogin();
        // Null keeps the plain flow. openUpdateDialog passes an email and a phone here before the
        // credentials are sent.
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
        // The code field is checked as well as the fragment type, so the wait ends only once the
        // verify screen's view exists and can be typed into.
        waitUntil(() -> visible(login) instanceof MFAVerifyFragment && login.findViewById(R.id.code) != null);
    }

    @Test
    public void aCodeSentByEmailSignsInAndOnlyOnce() {
        LoginActivity login = signInAsMfaUser(null);
        // This user offers email and SMS but not OTP, so only the OTP button is gone.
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
        // home has already taken the HomeActivity intent, so an empty queue means nothing else was
        // started after it.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aWrongCodeIsRefusedAndResendSendsANewOne() {
        LoginActivity login = signInAsMfaUser(null);
        sendBy(login, R.id.sms_button);
        String first = backend.mfaCode("mlopez");
        // Picks a code that surely differs from the issued one: if the issued code is 000000 it
        // types 111111, otherwise 000000.
        type(login, R.id.code, first.equals("000000") ? "111111" : "000000");
        waitForSnackbar(login, R.string.error_mfa_verify_generic);
        // A refused code empties the field and stores no token.
        assertEquals("", ((EditText) login.findViewById(R.id.code)).getText().toString());
        assertNull(prefs().getApiToken());

        login.findViewById(R.id.resend).performClick();
        // The wait ends once the backend reports a code other than the first, which shows the
        // resend issued a new one.
        waitUntil(() -> !first.equals(backend.mfaCode("mlopez")));
        type(login, R.id.code, first);   // the first code no longer works
        // The old code is typed, submitted and refused; the field emptying again is the only sign
        // of that.
        waitUntil(() -> "".equals(((EditText) login.findViewById(R.id.code)).getText().toString()));
        // The code is read again here, after the resend, rather than reusing first.
        type(login, R.id.code, backend.mfaCode("mlopez"));
        home(login);
    }

    @Test
    public void anSmsCodeComesThroughTheConsentScreenAndSignsIn() {
        LoginActivity login = signInAsMfaUser(null);
        sendBy(login, R.id.sms_button);

        // Play services, which holds the sender permission, broadcasts the consent intent; the
        // consent screen returns the SMS text.
        shadowOf(login.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The broadcast carries a success status and a consent intent. The screen is expected to
        // start that intent, which appears here as the next started activity.
        login.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("sms-user-consent")));
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent consent = shadowOf(login).getNextStartedActivity();
        assertEquals("sms-user-consent", consent.getAction());
        // The result carries the code inside a sentence, so the screen must take out the six
        // digits for the sign-in to go through.
        shadowOf(login).receiveResult(consent, Activity.RESULT_OK, new Intent()
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Green Plains code: " + backend.mfaCode("mlopez")));
        home(login);
        assertEquals("mlopez", prefs().getUser().username);
    }

    /** Signs in as the MFA user with onboarding info, sends by email and opens the update dialog. */
    private LoginActivity openUpdateDialog() {
        // Onboarding info with an email and a phone, handed to LoginActivity before the
        // credentials are sent.
        GetOnboardingInfoResponse.Onboarding info = new GetOnboardingInfoResponse.Onboarding();
        info.email = "maria.lopez@greenplains.example";
        info.mobile_phone_number = "+1 555-010-1002";
        LoginActivity login = signInAsMfaUser(info);
        sendBy(login, R.id.email_button);
        login.findViewById(R.id.update_commprefs).performClick();
        // The dialog is a DialogFragment tagged update_commprefs. updateDialog reads its
        // AlertDialog through the same tag.
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("update_commprefs") != null);
        return login;
    }

    private static AlertDialog updateDialog(LoginActivity login) {
        return (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("update_commprefs")).getDialog();
    }

    @Test
    public void theVerifyScreenUpdatesEmailAndPhoneAndSendsAgain() {
        LoginActivity login = openUpdateDialog();
        AlertDialog dialog = updateDialog(login);
        String first = backend.mfaCode("mlopez");
        // The button reference is kept because the test waits for it to be enabled before clicking
        // it a second time.
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.phone_number)).setText("not a phone");
        ok.performClick();
        // This refusal shows as a toast rather than a Snackbar, and the dialog stays open.
        waitUntil(() -> login.getString(R.string.error_commprefs_invalid).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(ok::isEnabled);

        ((EditText) dialog.findViewById(R.id.email_address)).setText("maria@example.org");
        ((EditText) dialog.findViewById(R.id.phone_number)).setText("+1 555-010-2000");
        ok.performClick();
        // Saving valid values issues a new code, seen as the backend's code changing. The dialog
        // fragment is then removed before the new code is typed.
        waitUntil(() -> !first.equals(backend.mfaCode("mlopez")));
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("update_commprefs") == null);
        type(login, R.id.code, backend.mfaCode("mlopez"));
        home(login);
    }

    @Test
    public void updatingEmailAndPhoneWithTheServerStoppedGivesTheGenericError() {
        LoginActivity login = openUpdateDialog();
        AlertDialog dialog = updateDialog(login);
        // The backend is stopped only after the dialog is open, so just the save request fails.
        // The generic error shows as a toast and the button is enabled afterwards.
        backend.stop();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> login.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
