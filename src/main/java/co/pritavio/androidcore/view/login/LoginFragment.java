/*
 * Runs the sign-in screen. It takes credentials from the form or from factory arguments and trades
 * them for an API token. It then chains asynchronous requests for the user, an optional locale
 * update, the SSO list and the application content, and finally opens the home screen. Each step
 * starts the next only from its callback, so the order token, user, settings, SSO list,
 * application, navigation is fixed. Steps pass state through the shared mPrefs helper rather than
 * through parameters. Guest entries skip the user steps and fetch the public application, and
 * every path ends in either loginFailure or postLoginNavigation.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.tenant.ApplicationVersionsResponse;
import co.pritavio.androidcore.model.tenant.SSOListResponse;
import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.TokenResponseMFA;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.model.user.UserResponse;
import co.pritavio.androidcore.view.EnterListener;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends BaseLoginFragment {

    private static final String TAG = LoginFragment.class.getName();
    /**
     * Bundle keys written by the newInstance factories and read back in onCreateView. Having any
     * arguments at all also stops the stored-token sign-in there.
     */
    private static final String ARG_POST_MFA = "LoginFragment.PostMFA";
    private static final String ARG_USERNAME = "LoginFragment.Username";
    private static final String ARG_PASSWORD = "LoginFragment.Password";
    private static final String ARG_GUEST_LOGIN = "LoginFragment.GuestLogin";

    /**
     * Used as the dialog's argument, its target request code and the check in onActivityResult, so
     * all three always agree.
     */
    private static final int REQUEST_CODE_FORGOT_EMAIL = 1;

    private TextView mForgotPasswordView;
    private TextView mCreateAccountView;
    private TextInputEditText mUsernameView;
    private TextInputEditText mPasswordView;
    private Button mLoginButton;
    /**
     * True from enqueuing the token request until its callback runs. attemptLogin ignores taps and
     * Enter presses meanwhile, so a double submit sends one request; direct calls to login() don't
     * check it.
     */
    private boolean mLoggingIn;

    /**
     * Returns a new instance of this fragment.
     *
     * @return A new instance of LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Returns a new instance of this fragment for guest mode.
     *
     * @param guestLogin True for guest mode, false otherwise.
     *
     * @return A new guest instance of LoginFragment.
     */
    public static LoginFragment newInstance(boolean guestLogin) {
        // Only the guest flag is set, so onCreateView sees an empty username and takes the guest
        // branch when the flag is true. With false, arguments exist but neither branch runs, and
        // the stored-token sign-in is skipped too.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_GUEST_LOGIN, guestLogin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment for logging in with username and password.
     *
     * @param username The username.
     * @param password The password.
     * @param postMFA  True for user logging in after MFA prompt, false otherwise.
     *
     * @return A new instance of LoginFragment.
     */
    public static LoginFragment newInstance(String username, String password, boolean postMFA) {
        // With postMFA true, onCreateView skips the token request and calls getUser, which needs
        // an API token already saved in mPrefs.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        args.putBoolean(ARG_POST_MFA, postMFA);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mForgotPasswordView = view.findViewById(R.id.forgot_username);
        mForgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSupportOptions();
            }
        });

        mCreateAccountView = view.findViewById(R.id.create_account_button);
        // Either this vpp_app flag or onboarding being disabled further down hides the link;
        // nothing here shows it again.
        if (PreferenceHelper.getInstance(getActivity()).getConfig().application.vpp_app) {
            mCreateAccountView.setVisibility(View.GONE);
        }
        mCreateAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes false, while a successful forgot-email result in onActivityResult passes
                // true to the same listener method.
                mListener.onAnonymousOnboardingValidated(false);
            }
        });

        mUsernameView = view.findViewById(R.id.username);
        mPasswordView = view.findViewById(R.id.password);

        mLoginButton = view.findViewById(R.id.login_button);

        // Enter and the button both go through attemptLogin, so they share the empty-field checks
        // and the mLoggingIn guard.
        mPasswordView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                attemptLogin();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        if (!mPrefs.getConfig().application.app_onboarding_enabled) {
            mCreateAccountView.setVisibility(View.GONE);
        }

        // Arguments (after MFA, email or a new password) sign in below, so the stored token is
        // used only without them.
        if (getArguments() == null && mPrefs.getApiToken() != null) {
            // A non-zero expires_in takes the full token request. Because the form is still empty
            // here, login() only has credentials if a password is saved, in which case it uses the
            // stored username and password. A zero value goes straight to getUser with the stored
            // token.
            if (mPrefs.getApiToken().expires_in != 0) {
                login();
            } else {
                getUser();
            }
        }

        Bundle args = getArguments();

        if (args != null) {
            // A non-empty username means credentials were passed in. They go into the form first
            // because login() reads the fields, not the arguments.
            if (!TextUtils.isEmpty(args.getString(ARG_USERNAME, ""))) {
                mUsernameView.setText(args.getString(ARG_USERNAME));
                mPasswordView.setText(args.getString(ARG_PASSWORD));

                if (args.getBoolean(ARG_POST_MFA)) {
                    getUser();
                } else {
                    login();
                }
            } else if (args.getBoolean(ARG_GUEST_LOGIN)) {
                // The base app first obtains a guest token with fixed credentials; other apps
                // fetch the public application with no token.
                if (mPrefs.isBaseApp()) {
                    baseAppLogin();
                } else {
                    fetchApplication(true);
                }
            }
        }

        Utils.setColors(getActivity(), mProgressDialog, mUsernameView, mPasswordView,
                mForgotPasswordView, mLoginButton, mCreateAccountView);

        return view;
    }

    /**
     * Empty username is reported before empty password, one Snackbar at a time, and login() runs
     * only when both are non-empty. Whitespace-only input passes, since TextUtils.isEmpty checks
     * only for null or zero length.
     */
    private void attemptLogin() {
        if (mLoggingIn) {
            return;
        }

        // Runs before the checks, so the keyboard closes even when validation stops the login.
        Utils.hideKeyboard(mPasswordView);

        if (TextUtils.isEmpty(mUsernameView.getText().toString())) {
            Snackbar.make(mParentContainer, R.string.error_username_required, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
            Snackbar.make(mParentContainer, R.string.error_password_required, Snackbar.LENGTH_LONG).show();
            return;
        }

        login();
    }

    private void showSupportOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_support_dropdown_title));

        String[] options = {getString(R.string.forgot_username_or_password_option),
                            getString(R.string.contact_support_option)};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into options, so the case order must match the array order.
                switch (which) {
                    case 0:
                        showForgotPasswordDialog();
                        break;
                    case 1:
                        triggerSupportEmail();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        // Only outside touches are blocked; the dialog stays cancelable otherwise, since
        // setCancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showForgotPasswordDialog() {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        Bundle args = new Bundle();
        // The key strings are used as they stand and must match what ForgotPasswordDialog reads.
        // The target fragment sends the result back to onActivityResult.
        args.putInt("ResetPasswordDialog.RequestCode", REQUEST_CODE_FORGOT_EMAIL);
        args.putString("ForgotPasswordDialog.Message", getString(R.string.forgot_username_message));
        args.putString("ForgotPasswordDialog.Hint", getString(R.string.hint_email));
        args.putString("ForgotPasswordDialog.EmptyError", getString(R.string.error_email_required));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, REQUEST_CODE_FORGOT_EMAIL);
        dialog.show(getFragmentManager(), "forgot_password");
    }

    private void triggerSupportEmail() {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"app-support@company.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, PreferenceHelper.getInstance(getActivity()).getConfig().application.name + " Login Support");
        intent.putExtra(Intent.EXTRA_TEXT, "My name is:\nMy work email is:\nHere's what I need help with:");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.unable_find_email_app, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // no-op
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result of the forgot-email request counts; cancels, other codes and the data
        // intent are ignored.
        if (requestCode == REQUEST_CODE_FORGOT_EMAIL && resultCode == Activity.RESULT_OK) {
            mListener.onAnonymousOnboardingValidated(true);
        }
    }

    private void baseAppLogin() {
        Credentials creds = new Credentials("apple_demo", "YOUR_BASE_APP_PASSWORD");
        // Unlike login(), this shows no progress dialog and leaves mLoggingIn alone. Errors only
        // show a Snackbar and don't log out.
        final Call<ResponseBody> call = mUserService.getToken(creds.getBasicAuth(), mPrefs.getConfig().tenant_id, mPrefs.getTokenRequest());

        // Tracked in the shared mCalls list like every request in this fragment.
        mCalls.add(call);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        TokenResponse tokenResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(),
                                                                                                 TokenResponse.class);

                        if (tokenResponse != null) {
                            // The token is stored before fetchApplication(true) runs. The public
                            // application request doesn't use it, but later screens read it from
                            // mPrefs.
                            mPrefs.setApiToken(tokenResponse);
                            fetchApplication(true);
                        } else {
                            Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                        Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the token request. The progress dialog shown here is dismissed by whichever branch
     * ends the flow: loginFailure, postLoginNavigation or a hand-off to the listener.
     */
    private void login() {
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        mProgressDialog.setMessage(getString(R.string.logging_in));
        mProgressDialog.show();

        // A saved password overrides both form values, with the username taken from the stored
        // user. A password is therefore only usable while a user is also stored.
        if (!TextUtils.isEmpty(mPrefs.getPassword())) {
            username = mPrefs.getUser().username;
            password = mPrefs.getPassword();
        }

        final Credentials creds = new Credentials(username, password);

        final Call<ResponseBody> call = mUserService.getToken(creds.getBasicAuth(), mPrefs.getConfig().tenant_id, mPrefs.getTokenRequest());

        mCalls.add(call);

        // Set before enqueue so a tap arriving before the callback is already ignored.
        mLoggingIn = true;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mLoggingIn = false;

                try {
                    // Cleared on every response and failure, so a saved password serves at most
                    // one token request.
                    mPrefs.clearPassword();

                    // Checked before isSuccessful so invalid credentials get their own message.
                    // handleError drops the token and logs out.
                    if (response.code() == 403) {
                        handleError(getString(R.string.error_invalid_credentials));

                        return;
                    }

                    if (response.isSuccessful()) {
                        TokenResponse tokenResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(),
                                                                                                 TokenResponse.class);

                        if (tokenResponse != null) {
                            // contains is a substring test, so a contact of "email,sms" proceeds
                            // while a contact lacking "email" hands the credentials to the
                            // listener for the email step. In that case the token is not stored.
                            if (tokenResponse.contact == null || tokenResponse.contact.contains("email")) {
                                mPrefs.setApiToken(tokenResponse);
                                getUser();
                            } else {
                                mProgressDialog.dismiss();
                                mListener.setCredentials(creds.username, creds.password);
                                mListener.onEmailRequired();
                            }
                        } else {
                            mAnalytics.sendLoginErrorEvent();
                            handleError(getString(R.string.error_generic));
                        }
                    } else if (response.errorBody() != null) {
                        String error = response.errorBody().string();

                        // MFA is detected by a raw substring in the error body before parsing. The
                        // credentials go to the listener in both MFA branches so the next step has
                        // them.
                        if (error.contains("MFA_ENABLED")) {
                            TokenResponseMFA tokenResponse = GsonHelper.getInstance()
                                .getObjectFromJson(error, TokenResponseMFA.class);

                            if (tokenResponse != null) {
                                mProgressDialog.dismiss();
                                mListener.setCredentials(creds.username, creds.password);

                                // Without email among the MFA methods, the user is first sent to
                                // the email step; otherwise the MFA settings are saved for the MFA
                                // screen.
                                if (!tokenResponse.mfa.methods.contains("email")) {
                                    mListener.onEmailRequired();
                                } else {
                                    mPrefs.setMFASettings(tokenResponse.mfa);
                                    mListener.onMFARequired();
                                }
                            } else {
                                mAnalytics.sendLoginErrorEvent();
                                Log.e(TAG, "error while attempting to get API token: " + error);
                                handleError(getString(R.string.error_generic));
                            }
                        } else {
                            mAnalytics.sendLoginErrorEvent();
                            Log.e(TAG, "error while attempting to get API token: " + error);
                            handleError(getString(R.string.error_generic));
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    handleError(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mLoggingIn = false;
                mPrefs.clearPassword();

                postLoginNavigation();

                Log.e(TAG, t.getMessage());
            }

            // Removes the token before loginFailure, whose mPrefs.logout also runs, so no
            // half-finished session remains.
            private void handleError(String error) {
                mPrefs.removeApiToken();
                loginFailure(error);
            }
        });
    }

    /**
     * Needs an API token in mPrefs. It takes the first user from the response; an empty list or
     * unparsable body ends in loginFailure.
     */
    private void getUser() {
        Call<ResponseBody> call = mUserService.getUser(mPrefs.getApiToken().getTokenForAuthorization());

        mCalls.add(call);

        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    UserResponse userResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(),
                                                                                               UserResponse.class);

                    if (userResponse != null && !userResponse.users.isEmpty()) {
                        User user = userResponse.users.get(0);

                        // Sends the login analytics event only when no user was stored before, so
                        // a stored-session sign-in doesn't count again.
                        if (mPrefs.getUser() == null) {
                            mAnalytics.sendLoginEvent(user.id);
                        }

                        mPrefs.setUser(user);
                        // Apply the default preference values
                        PreferenceManager.setDefaultValues(getActivity(), R.xml.prefs, true);

                        // Any inequality pushes the device locale to the server, including a null
                        // user.locale, since equals(null) is false. Both paths then reach
                        // getSSOList.
                        String deviceLocale = Utils.toBcp47LanguageCode(Locale.getDefault());

                        if (!deviceLocale.equals(user.locale)) {
                            changeUserSettings(deviceLocale);
                        } else {
                            getSSOList();
                        }
                    } else {
                        loginFailure(getString(R.string.error_generic));
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    loginFailure(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "unable to get user: " + t.getMessage());
                postLoginNavigation();
            }
        });
    }

    /**
     * Only the locale field is set on the request. The result is ignored either way and a failure
     * is just logged, so the locale update never blocks sign-in.
     */
    private void changeUserSettings(String deviceLocale) {
        ChangeSettingsRequest settingsRequest = new ChangeSettingsRequest();
        settingsRequest.locale = deviceLocale;

        final Call<ResponseBody> call = mUserService.changeSettings(mPrefs.getApiToken().getTokenForAuthorization(), settingsRequest);

        mCalls.add(call);

        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                getSSOList();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error updating user settings: " + t.getMessage());
                getSSOList();
            }
        });
    }

    private void getSSOList() {
        Call<ResponseBody> call = mUserService.getSSOs(mPrefs.getApiToken().getTokenForAuthorization());

        mCalls.add(call);

        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    SSOListResponse ssoResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(),
                                                                                               SSOListResponse.class);

                    // Saves only a non-empty list; an empty or missing list leaves any earlier
                    // saved list unchanged. A read error is logged and the flow continues.
                    if (ssoResponse != null && ssoResponse.sso_configs != null && !ssoResponse.sso_configs.isEmpty()) {
                        mPrefs.saveSSOList(ssoResponse.sso_configs);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }

                // Reached on every success, read error or not, so the SSO step never stops the
                // chain.
                fetchApplication(false);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error getting SSOList from API: " + t.getMessage());
                fetchApplication(false);
            }
        });
    }

    private void fetchApplication(final boolean guestMode) {
        // Stored before the request, so the mode is recorded even when the fetch fails.
        mPrefs.setGuestMode(guestMode);

        Call<ResponseBody> call;

        if (guestMode) {
            String deviceLocale = Utils.toBcp47LanguageCode(Locale.getDefault());
            call = mUserService.getPublicApplication(mPrefs.getConfig().tenant_id, deviceLocale);
        } else {
            call = mUserService.getApplication(mPrefs.getApiToken().getTokenForAuthorization());
        }

        mCalls.add(call);

        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ApplicationVersionsResponse applicationVersionsResponse = GsonHelper.getInstance()
                        .getObjectFromJson(response.body().string(), ApplicationVersionsResponse.class);

                    if (applicationVersionsResponse != null && !applicationVersionsResponse.applications.isEmpty()) {
                        final ApplicationVersion application = applicationVersionsResponse.applications.get(0);

                        // Downloads when either the version or the hash differs. For example,
                        // stored version 3 with hash a against server version 3 with hash b still
                        // downloads; equal version and hash skip straight to navigation.
                        if (application.version != mPrefs.getApplicationVersion() || !application.hash.equals(mPrefs.getUserApplicationHash())) {
                            Log.d(TAG, String.format("Application version updated from %d to %d.", mPrefs.getApplicationVersion(), application.version));
                            // Navigation waits for the download task, whose onPostExecute calls
                            // postLoginNavigation.
                            new DownloadAndSanitizeApplicationTask(getActivity(), guestMode) {
                                @Override
                                protected void onPostExecute(Void nothing) {
                                    postLoginNavigation();
                                }
                            }.execute(application);
                        } else {
                            Log.d(TAG, String.format("Application version still %d.", application.version));
                            postLoginNavigation();
                        }

                        // Set in both branches right after the download starts, so the refresh
                        // time is recorded before the new content is saved.
                        mPrefs.setContentRefreshTime();
                    } else {
                        // An empty application list still navigates, relying on whatever
                        // application is already stored.
                        postLoginNavigation();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    // A body read error is treated as fatal here, unlike a failed request, which
                    // still navigates.
                    loginFailure(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "unable to fetch application: " + t.getMessage());
                postLoginNavigation();
            }
        });
    }

    /**
     * Shows the message and logs out through mPrefs. It dismisses the progress dialog and reports
     * the failed sign-in to the listener, so the host decides what comes next.
     */
    private void loginFailure(String error) {
        Snackbar.make(mParentContainer, error, Snackbar.LENGTH_LONG).show();
        mPrefs.logout();
        mProgressDialog.dismiss();
        mListener.onAutoLoginFailed();
    }

    /**
     * Final step of every non-fatal path. A stored application with a home page opens
     * HomeActivity. An application without a home page asks the listener to offer a retry, and no
     * application at all leaves the user here with a generic error.
     */
    private void postLoginNavigation() {
        mProgressDialog.dismiss();

        if (mPrefs.getApplication() != null) {
            if (mPrefs.getHomePage() == null) {
                Log.e(TAG, String.format("no home page set for application version %d", mPrefs.getApplicationVersion()));

                mListener.showRetry();
            } else {
                startActivity(HomeActivity.newIntent(getActivity()));
                // Called right after startActivity so the fade applies to this transition.
                // finish() removes the login screen, so Back doesn't return to it.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                getActivity().finish();
            }
        } else {
            Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
        }
    }
}
