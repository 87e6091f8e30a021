/*
 * Lets the user correct the email and phone used for communication, prefilled from the arguments,
 * and sends the change using a credential passed in the arguments. onCreateDialog builds an
 * AlertDialog whose buttons have no listeners; onStart then attaches the OK handler so a tap does
 * not close the dialog by itself. updateCommPrefs validates locally, switches to a progress state
 * with toggleVisibility and sends the request. Success notifies the target fragment with RESULT_OK
 * and dismisses, while failure restores the fields and shows a toast chosen by the server error
 * code.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateCommPrefsDialog extends DialogFragment {

    private static final String TAG = UpdateCommPrefsDialog.class.getName();

    /**
     * Only this error code gets its own message; every other failure gets the generic one.
     */
    private static final String ERROR_CODE_INVALID = "BAD_COMM_PREFS";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");

    /**
     * Sent as the credential argument to the update call.
     */
    public static final String ARG_BASIC_AUTH = "UpdateCommPrefsDialog.BasicAuth";

    public static final String ARG_EMAIL = "UpdateCommPrefsDialog.Email";
    public static final String ARG_PHONE = "UpdateCommPrefsDialog.Phone";

    /**
     * A value of "sms" makes the phone number required.
     */
    public static final String ARG_MFA_CHOICE = "UpdateCommPrefsDialog.MFAChoice";

    private PreferenceHelper mPrefs;

    private ProgressBar mProgressBar;
    private TextInputLayout mEmailLayout;
    private AppCompatEditText mEmailView;
    private TextInputLayout mPhoneLayout;
    private AppCompatEditText mPhoneView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_commprefs,
                null);
        mEmailLayout = rootView.findViewById(R.id.email_address_layout);
        mEmailView = rootView.findViewById(R.id.email_address);
        mPhoneLayout = rootView.findViewById(R.id.phone_number_layout);
        mPhoneView = rootView.findViewById(R.id.phone_number);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        // Without arguments both fields start empty.
        if (getArguments() != null) {
            mEmailView.setText(getArguments().getString(ARG_EMAIL));
            mPhoneView.setText(getArguments().getString(ARG_PHONE));
        }

        Utils.setColors(getActivity(), null, mEmailView, mPhoneView, mProgressBar);

        mPrefs = PreferenceHelper.getInstance(getActivity());

        // Null listeners let the buttons exist now; the OK handler is set in onStart.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(rootView)
                .setMessage(R.string.onboarding_change_phone_email)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing to style or wire when no dialog was created.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        int color = ColorHelper.improvedTextColorContrast(getActivity());
        positive.setTextColor(color);
        negative.setTextColor(color);
        // Set here so the dialog stays open while the request runs
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCommPrefs();
            }
        });
    }

    /**
     * Checks run in order: empty email, email shape, then phone only when the MFA choice is "sms".
     * Each failure shows a toast, focuses the field and returns without sending. The phone format
     * is never checked.
     */
    private void updateCommPrefs() {
        Utils.hideKeyboard(mPhoneView);
        final String email = mEmailView.getText().toString();
        final String phone = mPhoneView.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.error_email_required, Toast.LENGTH_LONG).show();
            mEmailView.requestFocus();
            return;
        }
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.email_not_valid, Toast.LENGTH_LONG).show();
            mEmailView.requestFocus();
            return;
        }
        String mfaChoice = getArguments().getString(ARG_MFA_CHOICE);
        // With choice "email" an empty phone passes; with "sms" it stops here.
        if (mfaChoice.equals("sms") && TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.error_phone_number_required_mfa,
                    Toast.LENGTH_LONG).show();
            mPhoneView.requestFocus();
            return;
        }

        // Hides the inputs and disables OK before the call, so a second submit cannot start while
        // this one is pending.
        toggleVisibility(false);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();
        UpdateCommprefsRequest request = new UpdateCommprefsRequest();
        request.email = email;
        request.mobile = phone;
        UserService service = Utils.getUserService(getActivity());
        service.updateCommprefs(getArguments().getString(ARG_BASIC_AUTH),
                mPrefs.getConfig().tenant_id, request).enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The result reaches only a target fragment the caller set, with the caller's
                // request code; without one the dialog just closes.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_OK, null);
                }
                dismiss();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                // Brings back the fields and OK button so the user can edit and retry.
                toggleVisibility(true);
                Log.e(TAG, "error changing commprefs: " + t.getMessage());
                // A null errorBody becomes the empty string, which falls to the default case.
                switch (errorBody != null ? errorBody.code : "") {
                    case ERROR_CODE_INVALID:
                        Toast.makeText(getActivity(), R.string.error_commprefs_invalid,
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG)
                                .show();
                        break;
                }
            }
        });
    }

    /**
     * true shows the inputs and enables OK; false hides them and shows the spinner. The cast
     * relies on the AlertDialog built in onCreateDialog.
     */
    private void toggleVisibility(boolean fields) {
        mProgressBar.setVisibility(fields ? View.GONE : View.VISIBLE);
        mEmailLayout.setVisibility(fields ? View.VISIBLE : View.GONE);
        mPhoneLayout.setVisibility(fields ? View.VISIBLE : View.GONE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(fields);
    }
}
