/*
 * Shows the terms of use in a web view and, when the user accepts, completes onboarding with the
 * account details carried in the launching intent. newInstance packs those details as extras,
 * onCreate wires the views and a progress dialog, and createUser reads the extras back, builds the
 * request and sends it asynchronously. On success the activity returns RESULT_OK to its caller and
 * closes. On any failure it stays open and shows a snackbar picked from the error text, so the
 * user can tap accept again.
 */
package co.pritavio.androidcore.view.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsOfUseActivity extends AppCompatActivity {


    private static final String TAG = TermsOfUseActivity.class.getName();

    /**
     * newInstance writes these keys and createUser reads them, so both sides must use the same
     * constants.
     */
    private static final String EXTRA_REONBOARD = "TermsOfUseActivity.Reonboard";
    private static final String EXTRA_ONBOARDING_CODE = "TermsOfUseActivity.OnboardingCode";
    private static final String EXTRA_USERNAME = "TermsOfUseActivity.Username";
    private static final String EXTRA_PASSWORD = "TermsOfUseActivity.Password";
    private static final String EXTRA_EMAIL_ADDRESS = "TermsOfUseActivity.EmailAddress";
    private static final String EXTRA_PHONE_NUMBER = "TermsOfUseActivity.PhoneNumber";

    private static final String EXTRA_LAST_NAME = "TermsOfUseActivity.LastName";
    private static final String EXTRA_DOB = "TermsOfUseActivity.DOB";
    private static final String EXTRA_EEID = "TermsOfUseActivity.EEID";

    private PreferenceHelper mPrefs;
    private UserService mUserService;
    private ProgressDialog mProgressDialog;

    private CoordinatorLayout mParentContainer;
    private WebView mWebView;
    private Button mAcceptButton;

    /**
     * Builds the launching intent; success is reported only through setResult(RESULT_OK), so a
     * caller that needs it must start this for a result. lastName, dob and eeid are read only when
     * reonboard is true.
     */
    public static Intent newInstance(Context context, String onboardingCode, String username,
                                     String password, String emailAddress, String phoneNumber,
                                     boolean reonboard,
                                     String lastName, String dob, String eeid) {
        Intent i = new Intent(context, TermsOfUseActivity.class);
        i.putExtra(EXTRA_REONBOARD, reonboard);
        i.putExtra(EXTRA_ONBOARDING_CODE, onboardingCode);
        i.putExtra(EXTRA_USERNAME, username);
        i.putExtra(EXTRA_PASSWORD, password);
        i.putExtra(EXTRA_EMAIL_ADDRESS, emailAddress);
        i.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        i.putExtra(EXTRA_LAST_NAME, lastName);
        i.putExtra(EXTRA_DOB, dob);
        i.putExtra(EXTRA_EEID, eeid);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_accept_terms);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPrefs = PreferenceHelper.getInstance(this);
        mUserService = Utils.getUserService(this);

        mParentContainer = findViewById(R.id.coordinator);

        mAcceptButton = findViewById(R.id.accept);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUser();
            }
        });

        mWebView = findViewById(R.id.webview);
        // The page shown is whatever URL the stored config holds at the time the screen is
        // created.
        mWebView.loadUrl(mPrefs.getConfig().terms_of_use_url);

        // Neither back nor an outside touch cancels it, so it stays up until a callback dismisses
        // it and blocks further accept taps while a request is pending.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.creating_account));
        Utils.setColors(this, mProgressDialog, mAcceptButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result, so the caller sees Android's
        // default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createUser() {
        // Reads false when the extra is missing, and then the identity fields below are not set.
        boolean reonboard = getIntent().getBooleanExtra(EXTRA_REONBOARD, false);
        // The tenant comes from the stored config and the account fields from the intent; the
        // locale is the device default at the moment of the tap, not at launch.
        CompleteOnboardingRequest request = new CompleteOnboardingRequest(
                mPrefs.getConfig().tenant_id,
                getIntent().getStringExtra(EXTRA_USERNAME),
                getIntent().getStringExtra(EXTRA_PASSWORD),
                getIntent().getStringExtra(EXTRA_EMAIL_ADDRESS),
                getIntent().getStringExtra(EXTRA_PHONE_NUMBER),
                false,
                reonboard,
                Utils.toBcp47LanguageCode(Locale.getDefault())
        );
        // Re-onboarding also needs the identity details
        if (reonboard) {
            request.last_name = getIntent().getStringExtra(EXTRA_LAST_NAME);
            request.date_of_birth = getIntent().getStringExtra(EXTRA_DOB);
            request.employee_id = getIntent().getStringExtra(EXTRA_EEID);
        }
        // Shown before the call is queued, and every callback path dismisses it first.
        mProgressDialog.show();
        // The onboarding code goes as its own argument, apart from the request body.
        mUserService.completeOnboarding(
                getIntent().getStringExtra(EXTRA_ONBOARDING_CODE),
                request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mProgressDialog.dismiss();
                try {
                    // Only a 2xx response counts as success.
                    if (response.isSuccessful()) {
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    // A failure while reading the error body lands in the IOException branch below
                    // and gets the generic message.
                    String error = response.errorBody().string();
                    Log.e(TAG, "error during user creation: " + error);
                    // Matching is by substring in checked order: a body containing
                    // "PASSWORD_LENGTH" shows the length message, one with both codes shows the
                    // username message, and anything else gets the generic error.
                    if (error.contains("USERNAME_TAKEN")) {
                        Snackbar.make(mParentContainer, R.string.error_username_taken,
                                Snackbar.LENGTH_LONG)
                                .show();
                    } else if (error.contains("PASSWORD_LENGTH")) {
                        Snackbar.make(mParentContainer, R.string.password_length_error,
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(mParentContainer, R.string.error_creating_user,
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_creating_user,
                            Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mProgressDialog.dismiss();
                Log.e(TAG, t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_creating_user,
                        Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
