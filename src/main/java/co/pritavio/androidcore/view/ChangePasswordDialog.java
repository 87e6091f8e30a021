/*
 * Dialog that collects the current password, a new one and its confirmation, and sends a change
 * request authorized by the stored API token. Both the OK button and the enter key in the
 * confirmation field call changePassword. Local checks run first; while the request is pending,
 * the fields give way to a progress bar and OK is disabled. Success shows a toast and dismisses,
 * while failure restores the fields and picks an error toast from the server's error code.
 */
package co.pritavio.androidcore.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.ChangePasswordRequest;

import com.google.android.material.textfield.TextInputLayout;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ChangePasswordDialog extends DialogFragment {

    private static final String TAG = ChangePasswordDialog.class.getName();

    /**
     * Server error code that the failure handler maps to the wrong-current-password message.
     */
    private static final String ERROR_CODE_INVALID_PASSWORD = "INVALID_PASSWORD";

    private TextInputLayout mOldPasswordLayout;
    private TextInputLayout mNewPasswordLayout;
    private TextInputLayout mConfirmLayout;
    private AppCompatEditText mOldPasswordView;
    private AppCompatEditText mNewPasswordView;
    private AppCompatEditText mConfirmView;
    private PreferenceHelper mPrefs;
    private ProgressBar mProgressBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because the AlertDialog builder attaches it through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);

        mOldPasswordLayout = view.findViewById(R.id.current_password_layout);
        mOldPasswordView = view.findViewById(R.id.current_password);
        mNewPasswordLayout = view.findViewById(R.id.new_password_layout);
        mNewPasswordView = view.findViewById(R.id.new_password);
        mConfirmLayout = view.findViewById(R.id.confirm_layout);
        mConfirmView = view.findViewById(R.id.confirm_password);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // Pressing enter in the confirmation field submits just as OK does.
        mConfirmView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                changePassword();
            }
        });

        Utils.setColors(getActivity(), null, mOldPasswordView, mNewPasswordView, mConfirmView, mProgressBar);

        mPrefs = PreferenceHelper.getInstance(getActivity());

        // OK is registered with a null listener; onStart replaces it once the dialog's buttons
        // exist.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(view)
                .setMessage(R.string.enter_new_password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        // getDialog returns null when this fragment runs without showing a dialog, leaving no
        // buttons to set up.
        if (dialog == null) return;

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        int improvedColor = ColorHelper.improvedTextColorContrast(getActivity());
        positiveButton.setTextColor(improvedColor);
        negativeButton.setTextColor(improvedColor);

        // setup the listener on the positive button here so that we can override it and not dismiss the dialog automatically
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        final String oldPassword = mOldPasswordView.getText().toString();
        final String newPassword = mNewPasswordView.getText().toString();
        String confirmPassword = mConfirmView.getText().toString();

        // make sure passwords match and meet basic length requirement
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(getActivity(), R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
            return;
        }

        // The minimum is 8 characters: a 7-character password is rejected and an 8-character one
        // passes; because the match check comes first, a mismatch is reported even when the
        // password is also too short.
        if (newPassword.length() < 8) {
            Toast.makeText(getActivity(), R.string.password_length_error, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
            return;
        }

        // hide fields
        toggleVisibility(false);
        Utils.hideKeyboard(mConfirmView);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();

        // The stored Firebase instance id is sent as the device id.
        String deviceId = PreferenceHelper.getInstance(getActivity()).getFirebaseInstanceId();
        ChangePasswordRequest request = new ChangePasswordRequest(oldPassword, newPassword, deviceId);
        // The authorization value is the stored token's type and token joined by a space, so this
        // assumes a token is stored.
        Utils.getUserService(getActivity()).changePassword(mPrefs.getApiToken().getTokenForAuthorization(), request).enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_LONG).show();
                // Only a successful response closes the dialog.
                dismiss();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                // Restores the fields and OK so the user can correct the input and retry.
                toggleVisibility(true);
                Log.e(TAG, "error changing password: " + t.getMessage());
                // Null is mapped to "" first because a switch on a null String throws
                // NullPointerException.
                switch (error != null ? error.code : "") {
                    // Only INVALID_PASSWORD gets a specific message about the current password.
                    // Any other code, or no error body (server unreachable), gets the generic error.
                    case ERROR_CODE_INVALID_PASSWORD:
                        Toast.makeText(getActivity(), R.string.error_change_password_current, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Switches between the input state (fields shown, OK enabled) and the waiting state (progress
     * bar shown, fields gone, OK disabled); disabling OK prevents a second request while one is
     * pending.
     */
    private void toggleVisibility(boolean showFields) {
        mProgressBar.setVisibility(showFields ? View.GONE : View.VISIBLE);
        mOldPasswordLayout.setVisibility(showFields ? View.VISIBLE : View.GONE);
        mNewPasswordLayout.setVisibility(showFields ? View.VISIBLE : View.GONE);
        mConfirmLayout.setVisibility(showFields ? View.VISIBLE : View.GONE);

        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(showFields);
    }
}
