/*
 * Runs the sign-in screen. On creation it registers any component classes passed in the launch
 * intent, checks Google Play services, saves the Firebase push token and installation ID to
 * preferences, and fetches the tenant's public config. The config response decides the next step:
 * a tenant change, a retry dialog, a forced-update dialog, or a LoginFragment in the fragment
 * container, possibly after handling an onboarding or reset-password link from the intent data.
 * Child fragments drive the rest through LoginEventInterface callbacks, which swap fragments and
 * show or hide the splash image, fields container and terms container. Credentials, onboarding
 * code, onboarding info and MFA choice live in fields shared across those callbacks.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendMFAResponse;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * MyDialog results arrive in onDialogResult, and the hosted fragments report each login,
 * onboarding and MFA step through the LoginEventInterface methods below.
 */
public class LoginActivity extends AppCompatActivity implements MyDialog.OnDialogResultListener,
        LoginEventInterface {

    private static final String TAG = LoginActivity.class.getName();

    /**
     * Holds a boolean. When true, navigateFromSplashToLogin goes straight to a plain LoginFragment
     * and playIntroAnimation reveals the fields at once instead of after the splash delay.
     */
    private static final String EXTRA_SKIP_SPLASH = "LoginActivity.ShowSplash";
    /**
     * Holds a serializable map of names to Component classes, registered with ComponentSet in
     * onCreate when present.
     */
    private static final String EXTRA_COMPONENTS = "LoginActivity.Components";

    /**
     * Codes 2, 3 and 5 are given to MyDialog or ResetPasswordDialog and come back through
     * onDialogResult. Code 4 is used with startActivityForResult and comes back through
     * onActivityResult.
     */
    private static final int REQUEST_CODE_RETRY_LOGIN = 2;
    private static final int REQUEST_CODE_UPDATE_APP = 3;
    private static final int REQUEST_CODE_ACCEPT_TERMS = 4;
    private static final int REQUEST_CODE_RESET_PASSWORD = 5;

    /**
     * Given to the Play services error dialog. onActivityResult has no case for it, so its result
     * falls to the superclass.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;

    /**
     * Compared with the code field of the server's error body when the onboarding lookup fails.
     */
    private static final String ERROR_CODE_ONB_COMPLETE = "ONBOARDING_COMPLETE";

    /**
     * Set only by setCredentials. onMFAVerified, onEmailConfirmed, onCreateUserSuccess,
     * onPasswordChanged, onCreateUserValidated and sendMFA all read from it, so a fragment or the
     * reset dialog must set it before those run.
     */
    private Credentials mCredentials;

    /**
     * Set when the terms activity returns RESULT_OK, then read and cleared in onPostResume. The
     * fragment change therefore runs once the activity has resumed, not inside onActivityResult.
     */
    private boolean mTermsAccepted = false;

    private View mParentContainer;
    private ImageView mSplashImage;
    private ViewGroup mFieldsContainer;
    private ViewGroup mTermsContainer;
    private TextView mPrivacyView;
    private TextView mTermsView;
    private TextView mSelectTenantView;

    private PreferenceHelper mPrefs;

    private ProgressDialog mProgressDialog;
    private Dialog mGooglePlayDialog;

    /**
     * Delay in milliseconds before the fields and terms containers appear: 1250 ms, or 1.25
     * seconds.
     */
    private static final int SPLASH_DURATION = 1250;

    /**
     * Static, so one Handler is shared by every instance. It posts the delayed reveal in
     * playIntroAnimation.
     */
    private static final Handler mSplashHandler = new Handler();

    /**
     * Saved in onLookupUserValidated and later passed to TermsOfUseActivity.
     */
    private String mOnboardingCode;
    /**
     * Set through setOnboardingInfo. onCreateUserValidated reads its email and mobile phone
     * number, so it must be set before that callback.
     */
    private GetOnboardingInfoResponse.Onboarding mOnboardingInfo;
    /**
     * Saved in onCreateUserValidated. When it is non-empty, onMFARequired sends MFA with this
     * method directly and skips MFASendFragment.
     */
    private String mOnboardingMFAChoice;

    public LoginActivity() {

    }

    /**
     * The map type is HashMap so it can be stored as a Serializable extra. A null map is allowed;
     * onCreate then skips registration.
     */
    public static Intent newIntent(Context context, HashMap<String,
            Class<? extends Component>> componentsMap, boolean skipSplash) {
        Intent i = new Intent(context, LoginActivity.class);

        i.putExtra(EXTRA_SKIP_SPLASH, skipSplash);
        i.putExtra(EXTRA_COMPONENTS, componentsMap);
        return i;
    }

    /**
     * Returns -1, 0 or 1. It compares dot-separated segments as integers at the first segment
     * whose text differs. Example: "1.2.10" vs "1.2.9" stops at index 2 and compares 10 with 9,
     * giving 1. Example: "1.2" vs "1.2.0" runs out of the shorter array at index 2 and compares
     * lengths 2 and 3, giving -1. If a differing segment is not numeric, Integer.valueOf throws
     * NumberFormatException.
     */
    private int versionCompare(String v1, String v2) {
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that navigateFromSplashToLogin and processIntent read the
        // new link data and flags. The config fetch that follows runs that navigation again.
        setIntent(intent);
        getPublicConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Must be set before the click handlers and getPublicConfig run, because they all read
        // preferences.
        mPrefs = PreferenceHelper.getInstance(this);

        // Non-cancelable, so the user can't dismiss it while the onboarding lookup or the MFA send
        // is in progress. Utils.setColors styles it once config arrives.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mParentContainer = findViewById(R.id.coordinator);
        mSplashImage = findViewById(R.id.splash_image);
        mFieldsContainer = findViewById(R.id.fields_container);
        mTermsContainer = findViewById(R.id.terms_container);

        mPrivacyView = findViewById(R.id.privacy);
        mPrivacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkHelper.openLink(LoginActivity.this, mPrefs.getPrivacyUri());
            }
        });
        mTermsView = findViewById(R.id.terms);
        mTermsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkHelper.openLink(LoginActivity.this, mPrefs.getTermsUri());
            }
        });

        // The cast is unchecked. If the extra is absent the map is null and no components are
        // registered.
        HashMap<String, Class<? extends Component>> componentsMap = (HashMap<String, Class<? extends Component>>) getIntent().getSerializableExtra(EXTRA_COMPONENTS);
        if (componentsMap != null) {
            ComponentSet.getInstance().registerComponents(componentsMap);
        }

        // If Play services are missing but the user can fix it, the system dialog is shown and
        // kept in a field so onDestroy can dismiss it.
        checkGooglePlayServicesAvailable();

        mSelectTenantView = findViewById(R.id.select_tenant);
        View divider = findViewById(R.id.divider1);

        // The tenant switcher and its divider appear only when a multi-tenant ID is stored.
        if (TextUtils.isEmpty(mPrefs.getMultiTenantID())) {
            mSelectTenantView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            mSelectTenantView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        mSelectTenantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing afterwards closes this screen after changeTenant has been handed the
                // activity.
                mPrefs.changeTenant(LoginActivity.this);
                finish();
            }
        });

        // The push token arrives asynchronously and is saved when ready. A failure is only logged
        // and login goes on without it.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        mPrefs.setFirebasePushToken(token);
                    }
                });

        // Same pattern for the installation ID: saved on success, only logged on failure.
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            String firebaseId = task.getResult();
                            mPrefs.setFirebaseInstanceId(firebaseId);
                        } else {
                            Log.e(TAG, "Unable to get FCM installation ID", task.getException());
                        }
                    }
                });

        // Nothing is routed into the fragment container until this request completes.
        getPublicConfig();
    }

    /**
     * Acts only on https links whose host matches the hostname resource. A two-segment path
     * "onboarding/{code}" starts the onboarding lookup. A three-segment path
     * "reset-password/reset-user/{token}" opens the reset dialog. Any other shape, scheme or host
     * is ignored.
     */
    private void processIntent(Uri uri) {
        List<String> segments = uri.getPathSegments();

        if (segments.size() == 2) {
            String type = segments.get(0);
            String code = segments.get(1);

            if (uri.getScheme().equals("https") &&
                    uri.getHost().equals(getString(R.string.hostname)) &&
                    type.equals("onboarding")) {
                // Show progress
                fetchOnboardingInfo(code);
            }
        } else if (segments.size() == 3) {
            String type = segments.get(0);
            String subtype = segments.get(1);
            String token = segments.get(2);

            if (uri.getScheme().equals("https") &&
                    uri.getHost().equals(getString(R.string.hostname)) &&
                    type.equals("reset-password") &&
                    subtype.equals("reset-user")) {
                showResetPasswordDialog(token);
            }
        }
    }

    /**
     * The argument keys must match what ResetPasswordDialog reads. Its result comes back through
     * onDialogResult under REQUEST_CODE_RESET_PASSWORD with username and new-password extras.
     */
    private void showResetPasswordDialog(String token) {
        ResetPasswordDialog dialog = new ResetPasswordDialog();

        Bundle args = new Bundle();
        args.putString("ResetPasswordDialog.Token", token);
        args.putInt("ResetPasswordDialog.RequestCode", REQUEST_CODE_RESET_PASSWORD);

        dialog.setArguments(args);

        // commitAllowingStateLoss lets this run from asynchronous callbacks after the activity
        // state may already be saved, as the other transactions here do too.
        getSupportFragmentManager().beginTransaction().add(dialog, "reset_password").commitAllowingStateLoss();
    }

    /**
     * Reads tenant_id from the stored config, so config must already be saved. This holds because
     * navigation only runs after setConfig or with a cached config.
     */
    private void fetchOnboardingInfo(String code) {
        mProgressDialog.show();

        UserService userService = Utils.getUserService(this);

        Call<ResponseBody> call = userService.getOnboardingInfo(code, mPrefs.getConfig().tenant_id, false);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                mProgressDialog.dismiss();

                try {
                    if (response.isSuccessful()) {
                        GetOnboardingInfoResponse r = GsonHelper.getInstance().getObjectFromJson(response.body().string(), GetOnboardingInfoResponse.class);

                        // Only the first onboarding record is used. A null parse or an empty list
                        // dismisses the progress dialog and shows nothing.
                        if (r != null && !r.onboarding.isEmpty()) {
                            setOnboardingInfo(r.onboarding.get(0));
                            // Link-based onboarding passes no last name, birth date or employee ID
                            // and sets reonboard to false.
                            onLookupUserValidated(code, false, null, null, null);
                        }
                    } else { // !response.isSuccessful()
                        // If there is no error body, no message is shown.
                        if(response.errorBody() != null) {
                            ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);

                            if (errorBody != null) {
                                Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));

                                // A null code is mapped to "" because switching on a null String
                                // throws NullPointerException.
                                switch (errorBody.code != null ? errorBody.code : "") {
                                    case ERROR_CODE_ONB_COMPLETE:
                                        Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
                                        break;
                                }
                            } else {
                                Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Catches failures while reading the response or error body as a string.
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mProgressDialog.dismiss();
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only visible fragments are checked, and the first matching rule may log out instead of
        // popping the back stack.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    // Going back from the MFA method screen logs the user out.
                    if (fragment instanceof MFASendFragment) {
                        Utils.logout(this);
                        return;
                    }

                    if (fragment instanceof MFAVerifyFragment) {
                        // Takes the back stack entry just below the top one. With entries
                        // [mfa_send, mfa_verify], the count is 2 and the index is 0, which is
                        // mfa_send. If the screen below isn't MFASendFragment, for example when
                        // onMFARequired sent the onboarding choice directly, going back logs out.
                        int backStackIdx = getSupportFragmentManager().getBackStackEntryCount() - 2;
                        final FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(backStackIdx);
                        Fragment parent = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());

                        if (!(parent instanceof MFASendFragment)) {
                            Utils.logout(this);
                            return;
                        }
                    }

                    // Leaving account creation restores the splash image and terms that
                    // onLookupUserValidated had changed, then the back stack is popped below.
                    if (fragment instanceof CreateUserFragment) {
                        mSplashImage.setVisibility(View.VISIBLE);
                        mTermsContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        // Pops the back stack, or finishes the activity if the stack is empty.
        super.onBackPressed();
    }

    private void getPublicConfig() {
        // Uses the base URL from resources rather than the stored config, because no config may
        // exist yet.
        UserService userService = Utils.getUserServiceWithURL(getString(R.string.base_api_url));
        String tenantID = getString(R.string.tenant_id);

        // Uses the stored multi-tenant ID when present, otherwise the tenant_id resource.
        Call<ResponseBody> call = userService.getConfig((TextUtils.isEmpty(mPrefs.getMultiTenantID())) ? tenantID : mPrefs.getMultiTenantID(), null, null);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // fetching config failed
                    if (response.code() == 400 || response.code() == 404) {
                        mPrefs.changeTenant(LoginActivity.this);
                        finish();
                    } else {
                        // For other non-success codes the body is null, so string() throws. The
                        // outer catch then falls back to postLoginNavigation.
                        PublicConfig config = GsonHelper.getInstance().getObjectFromJson(response.body().string(), PublicConfig.class);

                        if (config == null) {
                            // If the response can't be parsed, a cached config still allows login.
                            // Without one, the user is offered a retry.
                            if (mPrefs.getConfig() == null) {
                                showRetryDialog();
                            } else {
                                navigateFromSplashToLogin();
                            }
                        } else {
                            mPrefs.setConfig(config);

                            // Colors are applied only after setConfig, presumably because
                            // Utils.setColors reads the new config.
                            Utils.setColors(LoginActivity.this, mProgressDialog, mPrivacyView, mTermsView, mSelectTenantView);

                            if (!TextUtils.isEmpty(mPrefs.getConfig().application.minimum_android_version)) {
                                // Used as the installed version if the package lookup fails.
                                String version = "1.0.0";

                                try {
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    version = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.e(TAG, e.getMessage());
                                }

                                // Example: installed "2.3" against minimum "2.3.1" compares to -1,
                                // so the update dialog blocks login.
                                if (versionCompare(version, mPrefs.getConfig().application.minimum_android_version) < 0) {
                                    showForceUpdateDialog();
                                } else {
                                    navigateFromSplashToLogin();
                                }
                            } else {
                                navigateFromSplashToLogin();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    postLoginNavigation();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "unable to fetch config: " + t.getMessage());
                // On a network failure, navigation relies on the application, home page and config
                // already stored in preferences.
                postLoginNavigation();
            }
        });
    }

    /**
     * Non-cancelable, so the user must pick. Retry runs getPublicConfig again; cancel finishes the
     * activity.
     */
    private void showRetryDialog() {
        MyDialog dialog = new MyDialog();

        Bundle args = new Bundle();
        args.putString(MyDialog.ARG_MESSAGE, getString(R.string.error_generic));
        args.putString(MyDialog.ARG_YES_MESSAGE, getString(R.string.dialog_retry));
        args.putString(MyDialog.ARG_NO_MESSAGE, getString(android.R.string.cancel));
        args.putInt(MyDialog.ARG_REQUEST_CODE, REQUEST_CODE_RETRY_LOGIN);

        dialog.setArguments(args);
        dialog.setCancelable(false);

        getSupportFragmentManager().beginTransaction().add(dialog, "retry").commitAllowingStateLoss();
    }

    /**
     * Both choices finish the activity. The positive choice first opens the store link from the
     * config.
     */
    private void showForceUpdateDialog() {
        MyDialog dialog = new MyDialog();

        Bundle args = new Bundle();
        args.putString(MyDialog.ARG_MESSAGE, getString(R.string.force_update_message));
        args.putString(MyDialog.ARG_YES_MESSAGE, getString(R.string.force_update_update));
        args.putString(MyDialog.ARG_NO_MESSAGE, getString(android.R.string.cancel));
        args.putInt(MyDialog.ARG_REQUEST_CODE, REQUEST_CODE_UPDATE_APP);

        dialog.setArguments(args);
        dialog.setCancelable(false);

        getSupportFragmentManager().beginTransaction().add(dialog, "force_update").commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(int requestCode, boolean positiveResult, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RETRY_LOGIN:
                if (positiveResult) {
                    getPublicConfig();
                } else {
                    finish();
                }
                break;
            case REQUEST_CODE_UPDATE_APP:
                if (positiveResult) {
                    // Requires a stored config, which holds because this dialog is only shown
                    // after setConfig.
                    LinkHelper.openLink(LoginActivity.this, Uri.parse(mPrefs.getConfig().application.android_app_store_link));
                }
                finish();
                break;
            case REQUEST_CODE_RESET_PASSWORD:
                // The data intent is read only on a positive result. The new credentials then feed
                // the LoginFragment that onPasswordChanged creates.
                if (positiveResult) {
                    setCredentials(data.getStringExtra("ResetPasswordDialog.Username"), data.getStringExtra("ResetPasswordDialog.NewPassword"));
                    onPasswordChanged();
                }
                break;
        }
    }

    /**
     * Does nothing when Play services are available or when the error can't be fixed by the user.
     */
    private void checkGooglePlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                mGooglePlayDialog = api.getErrorDialog(this, result, REQUEST_GOOGLE_PLAY_SERVICES);
                mGooglePlayDialog.show();
            }
        }
    }

    /**
     * Chooses the first fragment. With the skip flag set, it shows the intro and a plain
     * LoginFragment. With no API token and link data, it processes the link. With no API token on
     * a group plan, it shows the intro and a plain LoginFragment. With no API token on any other
     * plan, it shows LoginFragment.newInstance(true) with the fields still hidden until a callback
     * such as onAutoLoginFailed reveals them. With a stored API token, it shows a plain
     * LoginFragment and no intro.
     */
    private void navigateFromSplashToLogin() {
        if (getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false)) {
            playIntroAnimation();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance()).commitAllowingStateLoss();
        } else {
            if (mPrefs.getApiToken() == null) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    playIntroAnimation();
                    processIntent(uri);
                } else {
                    if (mPrefs.getConfig().application.plan_type.equals(PublicConfig.PLAN_TYPE_GROUP)) {
                        playIntroAnimation();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance()).commitAllowingStateLoss();
                    } else {
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance(true)).commitAllowingStateLoss();
                    }
                }
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance()).commitAllowingStateLoss();
            }
        }
    }

    private void playIntroAnimation() {
        // With the skip flag set, the fields appear at once. Otherwise they appear after
        // SPLASH_DURATION, 1250 ms.
        if (getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false)) {
            mFieldsContainer.setVisibility(View.VISIBLE);
            mTermsContainer.setVisibility(View.VISIBLE);
        } else {
            mSplashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFieldsContainer.setVisibility(View.VISIBLE);
                    mTermsContainer.setVisibility(View.VISIBLE);
                }
            }, SPLASH_DURATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_ACCEPT_TERMS:
                if (resultCode == Activity.RESULT_OK) {
                    // Only records acceptance here. The resulting navigation is deferred to
                    // onPostResume.
                    mTermsAccepted = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (mTermsAccepted) {
            onCreateUserSuccess();
        }

        // Cleared on every resume, so a single acceptance triggers onCreateUserSuccess only once.
        mTermsAccepted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // Dismissing the dialogs here keeps their windows from outliving the destroyed activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mGooglePlayDialog != null) {
            mGooglePlayDialog.dismiss();
        }
    }

    @Override
    public void showRetry() {
        showRetryDialog();
    }

    @Override
    public void onAutoLoginFailed() {
        // Reveals the fields that stay hidden while a LoginFragment tries to log in without user
        // input.
        playIntroAnimation();
    }

    @Override
    public void onMFARequired() {
        // During onboarding the method chosen in onCreateUserValidated is reused, so the user
        // isn't asked again.
        if (!TextUtils.isEmpty(mOnboardingMFAChoice)) {
            sendMFA(mOnboardingMFAChoice);
        } else {
            mSplashImage.setVisibility(View.GONE);
            mFieldsContainer.setVisibility(View.VISIBLE);
            mTermsContainer.setVisibility(View.VISIBLE);

            MFASendFragment fragment = MFASendFragment.newInstance();
            // Tagged and added to the back stack as "mfa_send" so onBackPressed can find it by
            // name.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "mfa_send").addToBackStack("mfa_send").commitAllowingStateLoss();
        }
    }

    @Override
    public void onMFASent(String mfaMethod) {
        mSplashImage.setVisibility(View.GONE);
        mFieldsContainer.setVisibility(View.VISIBLE);
        mTermsContainer.setVisibility(View.VISIBLE);

        // Flag 0 pops back to an existing "mfa_verify" entry and keeps it. Resending from the
        // verify screen therefore reuses that screen, and a new one is pushed only when none
        // exists.
        if (!getSupportFragmentManager().popBackStackImmediate("mfa_verify", 0)) {
            MFAVerifyFragment fragment = MFAVerifyFragment.newInstance(mfaMethod);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "mfa_verify").addToBackStack("mfa_verify").commitAllowingStateLoss();
        }
    }

    @Override
    public void onMFAVerified() {
        // Shows the splash again while the new LoginFragment logs in with the stored credentials
        // and true as its last argument.
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        LoginFragment fragment = LoginFragment.newInstance(getCredentials().username, getCredentials().password, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public GetOnboardingInfoResponse.Onboarding getOnboardingInfo() {
        return mOnboardingInfo;
    }

    @Override
    public void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding info) {
        mOnboardingInfo = info;
    }

    @Override
    public void onAnonymousOnboardingValidated(boolean reonboard) {
        // The reonboard flag is passed to the lookup fragment, which later reports back through
        // onLookupUserValidated.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LookupAnonymousUserFragment.newInstance(reonboard)).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onLookupUserValidated(String code, boolean reonboard, String lastName, String dateOfBirth, String employeeID) {
        // Saved for onCreateUserValidated, which passes it to the terms activity.
        mOnboardingCode = code;

        mSplashImage.setVisibility(View.GONE);
        mFieldsContainer.setVisibility(View.VISIBLE);
        // Terms are hidden during account creation. onBackPressed shows them again when the user
        // leaves CreateUserFragment.
        mTermsContainer.setVisibility(View.GONE);

        CreateUserFragment fragment = CreateUserFragment.newInstance(code, reonboard, lastName, dateOfBirth, employeeID);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onCreateUserValidated(String mfaChoice, boolean reonboard, String lastName, String dateOfBirth, String employeeID) {
        mOnboardingMFAChoice = mfaChoice;

        mSplashImage.setVisibility(View.GONE);
        mFieldsContainer.setVisibility(View.VISIBLE);
        mTermsContainer.setVisibility(View.GONE);

        // Needs mCredentials and mOnboardingInfo to be set. The result returns to onActivityResult
        // under REQUEST_CODE_ACCEPT_TERMS.
        startActivityForResult(TermsOfUseActivity.newInstance(this, mOnboardingCode, mCredentials.username, mCredentials.password, mOnboardingInfo.email, mOnboardingInfo.mobile_phone_number, reonboard, lastName, dateOfBirth, employeeID), REQUEST_CODE_ACCEPT_TERMS);
    }

    @Override
    public void onEmailRequired() {
        mFieldsContainer.setVisibility(View.VISIBLE);
        mTermsContainer.setVisibility(View.VISIBLE);

        // Pushed onto the back stack so back returns to the previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, GetEmailFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onEmailConfirmed(String email) {
        // Like onCreateUserSuccess and onPasswordChanged, this logs in again with the stored
        // credentials and false as the last LoginFragment argument.
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        LoginFragment fragment = LoginFragment.newInstance(getCredentials().username, getCredentials().password, false);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onCreateUserSuccess() {
        // Reached from onPostResume after the terms are accepted.
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        LoginFragment fragment = LoginFragment.newInstance(getCredentials().username, getCredentials().password, false);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onPasswordChanged() {
        mSplashImage.setVisibility(View.VISIBLE);
        mFieldsContainer.setVisibility(View.GONE);
        mTermsContainer.setVisibility(View.GONE);

        LoginFragment fragment = LoginFragment.newInstance(getCredentials().username, getCredentials().password, false);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void setCredentials(String username, String password) {
        // Replaces any earlier credentials. Later MFA requests and re-login fragments use this
        // pair.
        mCredentials = new Credentials(username, password);
    }

    @Override
    public Credentials getCredentials() {
        return mCredentials;
    }

    @Override
    public void sendMFA(final String method) {
        // For SMS, the user-consent listener starts before the request so the incoming code
        // message can be caught. A null sender means any sender is accepted.
        if (method.equals("sms")) {
            SmsRetriever.getClient(this).startSmsUserConsent(null);
        }

        mProgressDialog.setMessage(getString(R.string.sending_mfa));
        mProgressDialog.show();

        UserService userService = Utils.getUserService(this);
        SendMFARequest request = new SendMFARequest(method);
        // Authenticates with Basic auth built from the stored credentials and the tenant_id from
        // config.
        Call<ResponseBody> call = userService.sendMFA(getCredentials().getBasicAuth(), mPrefs.getConfig().tenant_id, request);

        // AuthCallback sorts responses into onSuccess and onFail.
        call.enqueue(new AuthCallback(this) {
            @Override
            public void onSuccess(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    mProgressDialog.dismiss();

                    SendMFAResponse r = GsonHelper.getInstance().getObjectFromJson(response.body().string(), SendMFAResponse.class);

                    // The response body is only checked to parse. Any non-null result moves on to
                    // the verify screen through onMFASent.
                    if (r != null) {
                        onMFASent(method);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable throwable) {
                mProgressDialog.dismiss();
                Log.e(TAG, "error sending MFA code: " + throwable.getMessage());
                Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fallback after the config fetch fails. A stored application with a home page opens
     * HomeActivity with a fade and finishes this screen. A stored application without a home page
     * only logs, leaving the screen as it is. With no application, a cached config leads to normal
     * navigation; otherwise the retry dialog is shown.
     */
    private void postLoginNavigation() {
        if (mPrefs.getApplication() != null) {
            if (mPrefs.getHomePage() != null) {
                startActivity(HomeActivity.newIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                Log.e(TAG, String.format("no home page set for application version %d", mPrefs.getApplicationVersion()));
            }
        } else {
            if (mPrefs.getConfig() != null) {
                navigateFromSplashToLogin();
            } else {
                showRetryDialog();
            }
        }
    }
}
