/*
 * Collects a username, password, email, phone number and MFA choice, checks them locally, then
 * sends a complete-onboarding request and reports the outcome to the hosting listener. newInstance
 * stores its values in the fragment arguments. onCreateView binds the views, prefills them from
 * the listener's onboarding info and reads the onboarding code. The Next button runs validateUser,
 * which stops at the first failing check, or else enqueues the request and handles the reply.
 * mMFAChoice is shared state: defaultFields and the radio buttons set it, and validateUser and the
 * success callback read it. mListener must already hold onboarding info when the view is created,
 * because defaultFields dereferences it without a null check.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.view.EnterListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateUserFragment extends BaseLoginFragment {
    private static final String TAG = CreateUserFragment.class.getName();

    /**
     * Bundle keys that newInstance writes; onCreateView and validateUser read them back.
     */
    private static final String ARG_ONBOARDING_CODE = "CreateUserFragment.OnboardingCode";
    private static final String ARG_REONBOARD       = "CreateUserFragment.Reonboard";
    private static final String ARG_LAST_NAME       = "CreateUserFragment.LastName";
    private static final String ARG_DOB             = "CreateUserFragment.DOB";
    private static final String ARG_EEID            = "CreateUserFragment.EEID";

    /**
     * Server codes compared with ErrorBody.code in the response callback; any other code falls
     * through to the generic create-user error.
     */
    private static final String ERROR_CODE_USERNAME_TAKEN  = "USERNAME_TAKEN";
    private static final String ERROR_CODE_PHONE_INVALID   = "MOBILE_PHONE_VALIDATION";

    /**
     * Inclusive minimums: a 5-character username such as "abcde" is rejected and "abcdef" passes;
     * a password needs at least 8 characters.
     */
    private static final int MINIMUM_LENGTH_USERNAME = 6;
    private static final int MINIMUM_LENGTH_PASSWORD = 8;

    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");

    /**
     * Stays null when the fragment has no arguments; it is passed to completeOnboarding exactly as
     * read.
     */
    private String mOnboardingCode;

    private TextInputEditText     mUsernameView;
    private TextInputEditText     mPasswordView;
    private TextInputEditText     mConfirmPasswordView;
    private TextInputEditText     mEmailView;
    private TextInputEditText     mPhoneNumberView;
    private View                  mMFALayout;
    private RadioGroup            mMFAGroup;
    private AppCompatRadioButton  mMFAEmailView;
    private AppCompatRadioButton  mMFASMSView;
    private AppCompatRadioButton  mMFAOTPView;
    private Button                mNextButton;

    /**
     * Empty means no MFA method is chosen. Otherwise it holds a method name such as "sms". It
     * starts as "" so the equals call in validateUser never runs on null.
     */
    private String mMFAChoice = "";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param onboardingCode    the onboarding code to create a user with.
     * @param reonboard         is this a re-onboarding scenario
     * @param lastName          last name to send with the request
     * @param dob               date of birth to send with the request
     * @param eeid              employee id to send with the request
     * @return CreateUserFragment
     */
    public static CreateUserFragment newInstance(String onboardingCode, boolean reonboard, String lastName, String dob, String eeid) {
        CreateUserFragment fragment = new CreateUserFragment();
        // Values go into the arguments Bundle rather than fields, so Android restores them when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_ONBOARDING_CODE, onboardingCode);
        args.putBoolean(ARG_REONBOARD, reonboard);
        args.putString(ARG_LAST_NAME, lastName);
        args.putString(ARG_DOB, dob);
        args.putString(ARG_EEID, eeid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_user, container, false);

        mUsernameView = view.findViewById(R.id.username);
        mPasswordView = view.findViewById(R.id.password);
        mConfirmPasswordView = view.findViewById(R.id.confirm_password);
        mEmailView = view.findViewById(R.id.email_address);
        mPhoneNumberView = view.findViewById(R.id.phone_number);
        mMFALayout = view.findViewById(R.id.mfa_layout);
        mMFAGroup = view.findViewById(R.id.mfa_group);
        mMFAEmailView = view.findViewById(R.id.mfa_email_option);
        mMFASMSView = view.findViewById(R.id.mfa_sms_option);
        mMFAOTPView = view.findViewById(R.id.mfa_otp_option);
        mNextButton = view.findViewById(R.id.next_button);

        mPhoneNumberView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateUser();
            }
        });

        // Prefilling and MFA setup read the listener's onboarding info, so that info must be set
        // before this view is created.
        defaultFields();
        Utils.setColors(getActivity(), mProgressDialog, mUsernameView, mPasswordView, mConfirmPasswordView, mEmailView,
                        mPhoneNumberView, mMFAEmailView, mMFASMSView, mMFAOTPView, mNextButton);

        // With no arguments mOnboardingCode stays null. validateUser reads the arguments again
        // without this check, so it relies on the fragment having been built by newInstance.
        Bundle args = getArguments();
        if (args != null) {
            mOnboardingCode = args.getString(ARG_ONBOARDING_CODE);
        }
        return view;
    }

    /**
     * Autofill fields with select known values from server.
     */
    private void defaultFields() {
        mEmailView.setText(mListener.getOnboardingInfo().email);
        mPhoneNumberView.setText(mListener.getOnboardingInfo().mobile_phone_number);

        // Only check events update the choice. Unchecking the old button is ignored, and checking
        // the new one overwrites mMFAChoice with that button's tag, so each radio button needs a
        // non-null tag.
        final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mMFAChoice = compoundButton.getTag().toString();
                }
            }
        };

        GetOnboardingInfoResponse.Onboarding onboarding = mListener.getOnboardingInfo();
        // With no MFA block the section is hidden and the choice is cleared, so no phone number is
        // required later.
        if (onboarding.mfa == null) {
            mMFAChoice = "";
            mMFALayout.setVisibility(View.GONE);
        } else {
            // A single offered method is chosen automatically without showing the group. For
            // example, methods ["sms"] gives mMFAChoice "sms", and validateUser then requires a
            // phone number.
            if (onboarding.mfa.methods.size() == 1) {
                mMFALayout.setVisibility(View.GONE);
                mMFAChoice = onboarding.mfa.methods.get(0);
            } else {
                mMFALayout.setVisibility(View.VISIBLE);
                // Only "email" and "sms" get a visible button and the listener. Any other method
                // name in the list shows nothing here.
                for (String method : onboarding.mfa.methods) {
                    switch (method) {
                        case "email":
                            mMFAEmailView.setVisibility(View.VISIBLE);
                            mMFAEmailView.setOnCheckedChangeListener(checkedListener);
                            break;
                        case "sms":
                            mMFASMSView.setVisibility(View.VISIBLE);
                            mMFASMSView.setOnCheckedChangeListener(checkedListener);
                            break;
                    }
                }
                // Listeners are attached above before setChecked, so the preselection fires
                // checkedListener and records the choice. Email wins when a prefilled email exists
                // and is offered; otherwise sms is chosen when a phone number exists and is
                // offered. If neither applies, the choice is left unchanged.
                if (!TextUtils.isEmpty(mListener.getOnboardingInfo().email) && onboarding.mfa.methods.contains("email")) {
                    mMFAEmailView.setChecked(true);
                } else if (!TextUtils.isEmpty(mListener.getOnboardingInfo().mobile_phone_number) && onboarding.mfa.methods.contains("sms")) {
                    mMFASMSView.setChecked(true);
                }
            }
        }
    }

    /**
     * Validate the user info before moving on.
     */
    private void validateUser() {
        Utils.hideKeyboard(mConfirmPasswordView);

        final String userName = mUsernameView.getText().toString();
        final String pass = mPasswordView.getText().toString();
        final String confirmPass = mConfirmPasswordView.getText().toString();
        final String email = mEmailView.getText().toString();
        final String phoneNumber = mPhoneNumberView.getText().toString();

        // The checks run in a fixed order and only the first failure is reported, with one
        // snackbar and focus moved to that field. A mismatched confirmation is caught only after
        // both length checks pass.
        if (userName.length() < MINIMUM_LENGTH_USERNAME) {
            Snackbar.make(mParentContainer, R.string.username_length_error, Snackbar.LENGTH_LONG).show();
            mUsernameView.requestFocus();
        } else if (pass.length() < MINIMUM_LENGTH_PASSWORD) {
            Snackbar.make(mParentContainer, R.string.password_length_error, Snackbar.LENGTH_LONG).show();
            mPasswordView.requestFocus();
        } else if (!pass.equals(confirmPass)) {
            Snackbar.make(mParentContainer, R.string.passwords_do_not_match, Snackbar.LENGTH_LONG).show();
            mConfirmPasswordView.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            Snackbar.make(mParentContainer, R.string.error_email_required, Snackbar.LENGTH_LONG).show();
            mEmailView.requestFocus();
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            Snackbar.make(mParentContainer, R.string.email_not_valid, Snackbar.LENGTH_LONG).show();
            mEmailView.requestFocus();
        } else if (mMFAChoice.equals("sms") && TextUtils.isEmpty(phoneNumber)) {
            Snackbar.make(mParentContainer, R.string.error_phone_number_required_mfa, Snackbar.LENGTH_LONG).show();
            mPhoneNumberView.requestFocus();
        } else {
            // display loading indicator and create user
            mProgressDialog.setMessage(getString(R.string.verifying));
            mProgressDialog.show();

            final boolean reOnboard = getArguments().getBoolean(ARG_REONBOARD);
            // The tenant id comes from the stored config, and the device's default locale is
            // converted by Utils into a BCP 47 language tag.
            CompleteOnboardingRequest requestBody =
                    new CompleteOnboardingRequest(mPrefs.getConfig().tenant_id, userName, pass, email, phoneNumber, true, reOnboard, Utils.toBcp47LanguageCode(Locale.getDefault()));

            // These come straight from the arguments and may be null if newInstance received null.
            requestBody.last_name = getArguments().getString(ARG_LAST_NAME);
            requestBody.date_of_birth = getArguments().getString(ARG_DOB);
            requestBody.employee_id = getArguments().getString(ARG_EEID);

            Call<ResponseBody> call = mUserService.completeOnboarding(mOnboardingCode, requestBody);
            // The call is kept in mCalls, which this class shares with BaseLoginFragment.
            mCalls.add(call);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> onboardingResponse) {
                    try {
                        // The dialog is hidden before any branch, so it closes whatever the
                        // outcome.
                        mProgressDialog.hide();
                        if (onboardingResponse.isSuccessful()) {
                            // The entered email and phone are written back into the shared
                            // onboarding info so later steps see the values the server accepted.
                            // Credentials are stored before onCreateUserValidated hands control
                            // onward.
                            GetOnboardingInfoResponse.Onboarding onboarding = mListener.getOnboardingInfo();
                            onboarding.email = email;
                            onboarding.mobile_phone_number = phoneNumber;
                            mListener.setOnboardingInfo(onboarding);

                            // store credentials for future consumption
                            mListener.setCredentials(userName, pass);
                            mListener.onCreateUserValidated(mMFAChoice, reOnboard, requestBody.last_name, requestBody.date_of_birth, requestBody.employee_id);
                        } else if (onboardingResponse.errorBody() != null) {
                            // Reading the error body can throw IOException, which the catch below
                            // handles. A null result from the parser leads to the generic error
                            // message.
                            ErrorBody body = GsonHelper.getInstance().getObjectFromJson(onboardingResponse.errorBody().string(), ErrorBody.class);
                            if (body != null) {
                                Log.e(TAG, String.format("code: %s, detail: %s ", body.code, body.detail));
                                // A null code is mapped to "" because switching on a null String
                                // throws NullPointerException. The empty string then lands in
                                // default.
                                switch (body.code != null ? body.code : "") {
                                    case ERROR_CODE_USERNAME_TAKEN:
                                        // username was already taken
                                        Snackbar.make(mParentContainer, R.string.error_username_taken, Snackbar.LENGTH_LONG).show();
                                        mUsernameView.requestFocus();
                                        break;
                                    case ERROR_CODE_PHONE_INVALID:
                                        // the phone number was invalid
                                        Snackbar.make(mParentContainer, R.string.error_phone_invalid, Snackbar.LENGTH_LONG).show();
                                        mPhoneNumberView.requestFocus();
                                        break;
                                    default:
                                        // there was an unknown error
                                        Snackbar.make(mParentContainer, R.string.error_creating_user, Snackbar.LENGTH_LONG).show();
                                        break;
                                }
                            } else {
                                Snackbar.make(mParentContainer, R.string.error_creating_user, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch(IOException e) {
                        // Reached only when the error body cannot be read; the user still sees the
                        // generic error.
                        Log.e(TAG, e.getMessage());
                        Snackbar.make(mParentContainer, R.string.error_creating_user, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Called for network failures or when the request cannot be executed. The
                    // dialog is hidden here as well, and the generic error is shown.
                    mProgressDialog.hide();
                    Log.e(TAG, t.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_creating_user, Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }
}
