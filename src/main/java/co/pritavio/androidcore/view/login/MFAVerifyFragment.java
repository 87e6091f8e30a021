/*
 * Shows a six-digit code entry screen for one multi-factor method and exchanges the entered code
 * for an API token. The method string comes from the fragment arguments and picks the instruction
 * text, the protocol sent with the token request, and the channel used when a new code is
 * requested. A code reaches verifyMFA in two ways: the continue button, or the text watcher once
 * six characters are present. The SMS receiver and onActivityResult can fill the field from an
 * incoming text, which then goes through that same watcher. On success the token is stored and the
 * listener is told verification is done.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;

import com.chaos.view.PinView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MFAVerifyFragment extends BaseLoginFragment {

    private static final String TAG = MFAVerifyFragment.class.getName();
    /**
     * Request codes that let onActivityResult tell two results apart: the
     * communication-preferences dialog, which leads to resending a code, and the SMS consent
     * screen, which leads to reading the code from the message.
     */
    private static final int REQUEST_CODE_UPDATE_COMMPREFS = 1;
    private static final int REQUEST_SMS_CONSENT = 2;

    private static final String ARG_MFA_METHOD = "MFAVerifyFragment.MFAMethod";

    private IconTextView mLockImage;
    private TextView mDescription;
    private PinView mCodeView;
    private AppCompatCheckBox mRememberMe;
    private Button mContinueButton;
    private TextView mResendButton;
    private TextView mUpdateButton;

    private String mMFAMethod;

    /**
     * Stores the method in the arguments so onCreateView reads it back, including after the system
     * recreates the fragment. The switch there expects "email", "sms" or "otp".
     */
    public static MFAVerifyFragment newInstance(String mfaMethod) {
        MFAVerifyFragment fragment = new MFAVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MFA_METHOD, mfaMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mfa_verify, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mMFAMethod = arguments.getString(ARG_MFA_METHOD);
        }

        mLockImage = view.findViewById(R.id.lock_image);
        mDescription = view.findViewById(R.id.description);
        mCodeView = view.findViewById(R.id.code);
        mRememberMe = view.findViewById(R.id.remember_me);
        mContinueButton = view.findViewById(R.id.continue_button);
        mResendButton = view.findViewById(R.id.resend);
        mUpdateButton = view.findViewById(R.id.update_commprefs);

        mLockImage.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_lock.key()));
        mLockImage.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        mCodeView.setContentDescription("Authentication code");
        mCodeView.setLineColor(ColorHelper.getPrimaryColorStateList(getActivity()));
        mCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Utils.showKeyboard(view.getContext());
                }
            }
        });
        mCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showKeyboard(view.getContext());
            }
        });
        // Submits as soon as the trimmed text is six characters long, so the continue button is
        // only needed for other lengths or a retry. Setting the text from code, as
        // onActivityResult does, also fires this watcher.
        mCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 6) {
                    verifyMFA();
                }
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyMFA();
            }
        });

        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.sendMFA(mMFAMethod);
            }
        });

        // The update link is shown only when onboarding info exists. The click handler below reads
        // email and phone from that info, so it relies on the link staying hidden otherwise.
        mUpdateButton.setVisibility(mListener.getOnboardingInfo() != null ? View.VISIBLE : View.GONE);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateCommPrefsDialog dialog = new UpdateCommPrefsDialog();

                Bundle args = new Bundle();
                args.putString("UpdateCommPrefsDialog.BasicAuth", mListener.getCredentials().getBasicAuth());
                args.putString("UpdateCommPrefsDialog.MFAChoice", mMFAMethod);
                args.putString("UpdateCommPrefsDialog.Email", mListener.getOnboardingInfo().email);
                args.putString("UpdateCommPrefsDialog.Phone", mListener.getOnboardingInfo().mobile_phone_number);
                dialog.setArguments(args);

                // The target fragment and request code route the dialog's result back to
                // onActivityResult, where RESULT_OK sends a new code through the same method.
                dialog.setTargetFragment(MFAVerifyFragment.this, REQUEST_CODE_UPDATE_COMMPREFS);
                dialog.show(getFragmentManager(), "update_commprefs");
            }
        });

        // Picks the instructions per method. For email and sms they name the masked address or
        // number from the stored MFA settings; any other value leaves the layout's own text.
        switch (mMFAMethod) {
            case "email":
                mDescription.setText(getString(R.string.mfa_verify_instructions_email, mPrefs.getMFASettings().sanitized_email));
                break;

            case "sms":
                mDescription.setText(getString(R.string.mfa_verify_instructions_sms, mPrefs.getMFASettings().sanitized_sms));
                break;

            case "otp":
                mDescription.setText(R.string.mfa_verify_instructions_otp);
                break;
        }

        Utils.setColors(getActivity(), null, mLockImage, mCodeView, mRememberMe, mContinueButton, mResendButton, mUpdateButton);

        // Paired with unregisterReceiver in onDestroyView, so the receiver lives exactly as long
        // as this view. Only a sender holding SmsRetriever's permission (Play services) reaches it.
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        getActivity().registerReceiver(smsVerificationReceiver, filter, SmsRetriever.SEND_PERMISSION, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle onSavedInstanceState) {
        // Focuses the code field and raises the keyboard once the view exists, so the user can
        // type without tapping first.
        mCodeView.requestFocus();
        mCodeView.requestFocusFromTouch();
        Utils.showKeyboard(mCodeView.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(smsVerificationReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UPDATE_COMMPREFS && resultCode == Activity.RESULT_OK) {
            mListener.sendMFA(mMFAMethod);
        }
        else if (requestCode == REQUEST_SMS_CONSENT && resultCode == Activity.RESULT_OK) {
            // The message comes from the consent screen's result, and the first run of six
            // consecutive digits is taken. For example, "Your code is 482913." gives 482913, and
            // "1234567" gives 123456; with no match the field is left as it is. Setting the text
            // fires the text watcher, which calls verifyMFA.
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            Pattern pattern = Pattern.compile("(\\d{6})");
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                String code = matcher.group(1);
                Log.d(TAG, "received SMS with code");
                mCodeView.setText(code);
            }
        }
    }

    /**
     * Shows the progress dialog, takes the stored token request and fills in the code, method and
     * remember-me flag. It then posts the request with the basic-auth credentials and the tenant
     * id. The call is kept in mCalls as well as being enqueued.
     */
    private void verifyMFA() {
        Utils.hideKeyboard(mCodeView);

        mProgressDialog.setMessage(getString(R.string.verifying));
        mProgressDialog.show();

        TokenRequest request = mPrefs.getTokenRequest();
        request.code = mCodeView.getText().toString();
        request.protocol = mMFAMethod;
        request.remember_me = mRememberMe.isChecked();

        Call<ResponseBody> call = mUserService.getToken(
                mListener.getCredentials().getBasicAuth(),
                mPrefs.getConfig().tenant_id,
                request);
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    mProgressDialog.dismiss();

                    // A null parse result dismisses the progress dialog but neither stores a token
                    // nor moves on, so the user stays on this screen. A read error on the body
                    // shows a generic error instead.
                    TokenResponse tokenResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TokenResponse.class);
                    if (tokenResponse != null) {
                        mPrefs.setApiToken(tokenResponse);
                        mListener.onMFAVerified();
                    }
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                mProgressDialog.dismiss();

                Log.e(TAG, "error verifying MFA code: " + t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_mfa_verify_generic, Snackbar.LENGTH_LONG).show();

                // Clearing the field lets the user type a fresh code. An empty field is shorter
                // than six characters, so the watcher does not resubmit.
                mCodeView.setText("");
            }
        });
    }

    private final BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to a retrieved-SMS broadcast with a success status. Any other status
            // code falls out of the switch, and the user types the code by hand.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get consent intent
                        Utils.hideKeyboard(mCodeView);
                        // The consent intent opens the system prompt asking to share the message,
                        // and its answer returns to onActivityResult under REQUEST_SMS_CONSENT. If
                        // no activity can handle it, the exception is dropped and manual entry
                        // remains.
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            startActivityForResult(consentIntent, REQUEST_SMS_CONSENT);
                        }
                        catch (ActivityNotFoundException e) {}
                        break;
                }
            }
        }
    };
}
