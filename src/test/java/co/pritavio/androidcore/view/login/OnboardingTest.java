/*
 * Walks the account-creation paths of LoginActivity end to end against the backend. These are: an
 * invitation link that opens a prefilled create-account form; a lookup by last name, identifiers
 * and birthday from the sign-in screen; the form's field checks; the terms screen whose acceptance
 * lets the new user sign in; and re-onboarding from the forgot dialog. Helpers chain as open,
 * lookup or createUser, acceptTerms, then signedInHome, each waiting for the fragment or started
 * activity the previous step should produce. The controller field keeps the last started
 * LoginActivity so acceptTerms can pause and resume it around the returned result.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Onboarding: invitation link, account lookup, create account, terms of use, re-onboarding. */
public class OnboardingTest extends AppTestBase {

    /**
     * Written by start and read by acceptTerms. It holds only the latest activity, so in a test
     * that starts twice it refers to the second one.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity start(Intent intent) {
        // setup runs create, start and resume, so the returned activity is already on screen.
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens the invitation link https://hostname/onboarding/code as the browser hands it over. */
    private LoginActivity openInvitation(String code) {
        Uri link = Uri.parse("https://" + RuntimeEnvironment.getApplication().getString(R.string.hostname)
                + "/onboarding/" + code);
        // setClass aims the view intent at LoginActivity directly, so the test needs no
        // intent-filter resolution.
        return start(new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Taps "create an account" on the sign-in screen and returns on the lookup screen. */
    private LoginActivity openLookupFromSignIn() {
        LoginActivity login = start(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false));
        waitUntil(() -> shown(login) instanceof LoginFragment);
        // Two seconds of looper time pass before the create-account button is checked for
        // visibility; the assertion relies on that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(login.findViewById(R.id.create_account_button).isShown());
        login.findViewById(R.id.create_account_button).performClick();
        // The lookup form replaces the sign-in fragment in the same container; no new activity is
        // started.
        waitUntil(() -> shown(login) instanceof LookupAnonymousUserFragment);
        return login;
    }

    private static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the snackbar on screen shows that message (letting an earlier one make way). */
    private static void snackbarShows(Activity activity, int message) {
        waitUntil(() -> {
            // Each poll advances the looper 400 ms so an earlier Snackbar can go away. The bar is
            // found by id, so only the first one in the view tree is compared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            TextView bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && bar.getText().toString().equals(activity.getString(message));
        });
    }

    private static void lookup(Activity activity, String lastName, String id, String mm, String dd, String yyyy) {
        // The other fields are set before the year, so when the year completes the lookup,
        // everything it needs is already filled.
        type(activity, R.id.last_name, lastName);
        type(activity, R.id.second_id, id);
        type(activity, R.id.birthday_mm, mm);
        type(activity, R.id.birthday_dd, dd);
        type(activity, R.id.birthday_yyyy, yyyy);   // the complete year looks the user up
    }

    /** Fills the create-account form (email and phone as prefilled) and taps next. */
    private static void createUser(LoginActivity login, String username, String password, String confirm) {
        // Only username and passwords are typed; email, phone and the MFA choice keep whatever the
        // form already holds.
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        type(login, R.id.confirm_password, confirm);
        login.findViewById(R.id.next_button).performClick();
    }

    /** Accepts the terms in the TermsOfUseActivity the login screen started, and returns to it. */
    private void acceptTerms(LoginActivity login) {
        // The start for result gives the intent that the result must later answer.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();   // the same start, in the plain list
        assertEquals(TermsOfUseActivity.class.getName(), started.intent.getComponent().getClassName());
        TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, started.intent).setup().get();
        // The terms page loads from the backend's base URL with the tenant as a query parameter.
        assertEquals(backend.baseUrl() + "terms?tenant=greenplains",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        terms.findViewById(R.id.accept).performClick();
        waitUntil(terms::isFinishing);
        // Accepting sets RESULT_OK on the terms activity before it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        // The login screen is paused before the result arrives and resumed after it, the order a
        // real return from another activity follows. The result carries no data.
        controller.pause();
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
        controller.resume();
    }

    /** The login screen signs the new credentials in and goes home. */
    private static void signedInHome(LoginActivity login, String username) {
        // The sign-in after onboarding runs asynchronously, so the test waits for the start before
        // reading it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored user shows the sign-in used the newly created credentials.
        assertEquals(username, PreferenceHelper.getInstance(login).getUser().username);
    }

    // ---- job 1: invitation link

    @Test
    public void invitationLinkOpensCreateAccountPrefilled() {
        // This code belongs to a record with an email and a phone, which appear already filled in
        // the form.
        LoginActivity login = openInvitation("onb-gp-1001");
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        assertEquals("alex.rivera@greenplains.example", text(login, R.id.email_address));
        assertEquals("+1 555-010-2001", text(login, R.id.phone_number));
    }

    @Test
    public void invitationLinkWithUnknownOrUsedCodeShowsLookupError() {
        // An unknown code and one already used both end in the same lookup error, with no fragment
        // placed in the container.
        for (String code : new String[]{"onb-gp-9999", "onb-gp-0001"}) {
            LoginActivity login = openInvitation(code);
            snackbarShows(login, R.string.error_onboarding_lookup_generic);
            assertNull(shown(login));
        }
    }

    // ---- job 2: create account from the sign-in screen

    @Test
    @Config(qualifiers = "ar-rEG")   // a locale whose own digits are not ASCII: the birthday is sent in ASCII
    public void createAccountLooksUpTheUserAndOpensCreateAccount() {
        LoginActivity login = openLookupFromSignIn();
        // greenplains: second identifier SourceID (masked field), third DOB (the birthday fields)
        ViewGroup fields = login.findViewById(R.id.parent_layout);
        // For this tenant the second identifier's layout comes before the birthday layout, and no
        // third identifier field is built.
        assertTrue(fields.indexOfChild(login.findViewById(R.id.second_id_layout)) < fields.indexOfChild(login.findViewById(R.id.dob_layout)));
        assertNull(login.findViewById(R.id.third_id_layout));

        // Under the Arabic locale the birthday is typed with ASCII digits; the lookup still has to
        // find the record.
        lookup(login, "Rivera", "E1001", "04", "15", "1990");
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        assertEquals("alex.rivera@greenplains.example", text(login, R.id.email_address));
    }

    @Test
    public void lookupRejectsBadBirthdayAndMismatch() {
        LoginActivity login = openLookupFromSignIn();
        // An impossible date, February 30, gives the birthday error. A valid date with an
        // identifier that matches no record then gives the PIN error, and the screen stays on the
        // lookup form.
        lookup(login, "Rivera", "E1001", "02", "30", "1990");
        snackbarShows(login, R.string.error_invalid_birthday);
        lookup(login, "Rivera", "E9999", "04", "15", "1990");
        snackbarShows(login, R.string.error_invalid_pin);
        assertTrue(shown(login) instanceof LookupAnonymousUserFragment);
    }

    @Test
    public void lookupWithoutDobIdentifierAsksNoBirthday() {
        // The tenant is switched before the screen opens, so the lookup form is built for a tenant
        // whose identifiers are a second id and an email, with no birthday.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setMultiTenantId("emailco");
        LoginActivity login = openLookupFromSignIn();
        assertNull(login.findViewById(R.id.dob_layout));
        type(login, R.id.last_name, "Brooks");
        type(login, R.id.second_id, "S2001");
        type(login, R.id.third_id, "dana.brooks@emailco.example");
        // With no year field to complete, the lookup is sent by the next button.
        login.findViewById(R.id.next_button).performClick();
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        // The email used as the third identifier comes back prefilled in the create-account form.
        assertEquals("dana.brooks@emailco.example", text(login, R.id.email_address));
    }

    // ---- job 3: create account

    @Test
    public void createAccountVerifiesAndOpensTerms() {
        LoginActivity login = openInvitation("onb-gp-1001");
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        // the record offers email and sms: both shown, email chosen as it is prefilled
        assertTrue(login.findViewById(R.id.mfa_layout).isShown());
        assertTrue(((RadioButton) login.findViewById(R.id.mfa_email_option)).isChecked());
        assertTrue(login.findViewById(R.id.mfa_sms_option).isShown());
        // The OTP option is gone, while the email and SMS options both stay visible.
        assertEquals(View.GONE, login.findViewById(R.id.mfa_otp_option).getVisibility());

        createUser(login, "arivera", "password9", "password9");
        // A valid form starts TermsOfUseActivity for a result rather than going home.
        waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertEquals(TermsOfUseActivity.class.getName(),
                shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void createAccountChecksEachFieldInTurn() {
        LoginActivity login = openInvitation("onb-gp-1001");
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        // Each call fixes the previous error and exposes the next. The checks run in order:
        // username length (five letters are too few), password length (seven too few), password
        // match, email required, email format, phone required once SMS is chosen, username taken,
        // and finally the server's own refusal.
        createUser(login, "arive", "password9", "password9");
        snackbarShows(login, R.string.username_length_error);
        createUser(login, "arivera", "passwor", "passwor");
        snackbarShows(login, R.string.password_length_error);
        createUser(login, "arivera", "password9", "password8");
        snackbarShows(login, R.string.passwords_do_not_match);
        type(login, R.id.email_address, "");
        createUser(login, "arivera", "password9", "password9");
        snackbarShows(login, R.string.error_email_required);
        type(login, R.id.email_address, "alex.rivera");
        createUser(login, "arivera", "password9", "password9");
        snackbarShows(login, R.string.email_not_valid);
        type(login, R.id.email_address, "alex.rivera@greenplains.example");
        ((RadioButton) login.findViewById(R.id.mfa_sms_option)).setChecked(true);
        type(login, R.id.phone_number, "");
        createUser(login, "arivera", "password9", "password9");
        snackbarShows(login, R.string.error_phone_number_required_mfa);
        type(login, R.id.phone_number, "+1 555-010-2001");
        // The username belongs to an existing account, so this error comes from the backend rather
        // than a local check.
        createUser(login, "jsmith", "password9", "password9");
        snackbarShows(login, R.string.error_username_taken);
        // A queued 400 for the onboard request makes the last, otherwise valid, attempt fail on
        // the server side.
        backend.answerNext("POST", "/v1/user/onboarding/onb-gp-1001/onboard", 400, "{\"detail\": \"no code\"}");
        createUser(login, "arivera", "password9", "password9");
        snackbarShows(login, R.string.error_creating_user);
        // None of the failed attempts started the terms screen.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    // ---- job 4: terms of use, then the new user signs in

    /** Creates the account of the invitation and accepts the terms; the new user then signs in. */
    private LoginActivity onboard(String code, String username) {
        LoginActivity login = openInvitation(code);
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        // The same credentials are used each time; only the username varies per test.
        createUser(login, username, "password9", "password9");
        waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        acceptTerms(login);
        return login;
    }

    @Test
    public void acceptingTermsCreatesTheUserWhoThenSignsIn() {
        // This invitation leads to a user without MFA, so accepting the terms goes straight to
        // HomeActivity.
        signedInHome(onboard("onb-gp-1002", "ppatel"), "ppatel");
    }

    @Test
    public void theNewMfaUserSignsInWithTheCodeOfTheChosenMethod() {
        LoginActivity login = onboard("onb-gp-1003", "ctaylor");   // MFA by email only: sent at once
        // The verify screen appears without a method being chosen, because only one method is on
        // offer.
        waitUntil(() -> shown(login) instanceof MFAVerifyFragment && login.findViewById(R.id.code) != null);
        type(login, R.id.code, backend.mfaCode("ctaylor"));   // six digits submit by themselves
        signedInHome(login, "ctaylor");
    }

    // ---- job 5: re-onboarding from the forgot dialog's "forgot email" link

    @Test
    public void forgotEmailReonboardsWithNewCredentials() {
        LoginActivity login = start(LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false));
        waitUntil(() -> shown(login) instanceof LoginFragment);
        // The forgot-username link opens a menu; its first item, clicked with a null view at
        // position 0, opens the forgot dialog tagged forgot_password.
        login.findViewById(R.id.forgot_username).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("forgot_password") != null);
        Dialog forgot = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("forgot_password")).getDialog();
        assertTrue(forgot.findViewById(R.id.forgot_email).isShown());
        // The forgot-email link in that dialog leads to the same lookup form used for creating an
        // account.
        forgot.findViewById(R.id.forgot_email).performClick();
        waitUntil(() -> shown(login) instanceof LookupAnonymousUserFragment);

        // These details match an existing account, so the lookup succeeds. The new username and
        // password are then used for the sign-in that follows the terms.
        lookup(login, "Smith", "E0001", "01", "20", "1980");
        waitUntil(() -> shown(login) instanceof CreateUserFragment);
        createUser(login, "johnsmith", "newpassword1", "newpassword1");
        waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        acceptTerms(login);
        signedInHome(login, "johnsmith");
    }
}
