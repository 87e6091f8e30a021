/*
 * Dialog that sets a new password using a reset token passed in the arguments. The OK button runs
 * changePassword, which checks the two fields, hides them behind a progress bar, and posts the new
 * password with the token. On success it gives the listener the new password and the username from
 * the server's reply, under the request code from the arguments, then dismisses. Failures bring
 * the fields back and show a toast.
 */
package co.pritavio.androidcore.view.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.ResetPasswordResponse;
import co.pritavio.androidcore.view.EnterListener;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordDialog extends DialogFragment {

    private static final String TAG = ResetPasswordDialog.class.getName();

    /**
     * Keys of the result Intent given to the listener on success.
     */
    public static final String EXTRA_USERNAME = "ResetPasswordDialog.Username";
    public static final String EXTRA_NEW_PASSWORD = "ResetPasswordDialog.NewPassword";

    /**
     * Argument keys. One holds the reset token sent with the request; the other holds the request
     * code passed back in onDialogResult so the host can tell this dialog's result apart.
     */
    public static final String ARG_TOKEN = "ResetPasswordDialog.Token";
    public static final String ARG_REQUEST_CODE = "ResetPasswordDialog.RequestCode";

    private MyDialog.OnDialogResultListener mListener;

    private TextInputLayout mOldPasswordLayout;
    private TextInputLayout mNewPasswordLayout;
    private TextInputLayout mConfirmLayout;
    private AppCompatEditText mNewPasswordView;
    private AppCompatEditText mConfirmView;
    private ProgressBar mProgressBar;

    /**
     * The host activity becomes the listener only when no target fragment is set and it implements
     * the listener interface. Otherwise mListener stays null, and a success still dismisses the
     * dialog but reports nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getTargetFragment() == null) {
            try {
                mListener = (MyDialog.OnDialogResultListener) context;
            }
            catch (ClassCastException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_change_password, null);

        mOldPasswordLayout = view.findViewById(R.id.current_password_layout);
        // The shared layout's current-password field is hidden, so only the new and confirm fields
        // take input.
        mOldPasswordLayout.setVisibility(View.GONE);

        mNewPasswordLayout = view.findViewById(R.id.new_password_layout);
        mNewPasswordView = view.findViewById(R.id.new_password);

        mConfirmLayout = view.findViewById(R.id.confirm_layout);
        mConfirmView = view.findViewById(R.id.confirm_password);

        mProgressBar = view.findViewById(R.id.progress_bar);

        // Pressing enter in the confirm field submits just like OK.
        mConfirmView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                changePassword();
            }
        });

        Utils.setColors(getActivity(), null, mNewPasswordView, mConfirmView, mProgressBar);

        // The positive button gets a null listener here and its real one in onStart. A button
        // wired through the builder closes the dialog on every click, even when validation fails.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(view)
                .setMessage(R.string.enter_new_password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // No dialog exists when the fragment is not shown as one, so there are no buttons to style
        // or wire.
        if (dialog == null) {
            return;
        }

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        int color = ColorHelper.getPrimaryColor(getActivity());
        positiveButton.setTextColor(color);
        negativeButton.setTextColor(color);

        // Set on the button after the dialog is shown, this listener replaces the default
        // dismissing one. The dialog therefore stays open while the request runs and after a
        // failed check.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    /**
     * A mismatch is reported before length: "abc" against "abd" gives the mismatch message, while
     * "abc" in both fields gives the length message. Matching passwords of 8 or more characters go
     * on to the request.
     */
    private void changePassword() {
        final String newPassword = mNewPasswordView.getText().toString();
        if (!newPassword.equals(mConfirmView.getText().toString())) {
            Toast.makeText(getActivity(), R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
            return;
        }

        if (newPassword.length() < 8) {
            Toast.makeText(getActivity(), R.string.password_length_error, Toast.LENGTH_LONG).show();
            mNewPasswordView.requestFocus();
            return;
        }

        // Hides the fields and disables OK while the request runs, so a second submit cannot
        // start. The error, unreadable-answer and onFailure paths turn them back on.
        toggleVisibility(false);
        Utils.hideKeyboard(mConfirmView);

        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();

        ResetPasswordRequest request = new ResetPasswordRequest(
                newPassword,
                getArguments().getString(ARG_TOKEN));

        Utils.getUserService(getActivity()).resetPassword(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Only a successful reply is parsed, and only for the username. The password
                    // in the result Intent is the one the user typed, not a value from the server.
                    if (response.isSuccessful()) {
                        if (mListener != null) {
                            ResetPasswordResponse resetResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), ResetPasswordResponse.class);

                            Intent data = new Intent();
                            data.putExtra(EXTRA_NEW_PASSWORD, newPassword);
                            data.putExtra(EXTRA_USERNAME, resetResponse.username);
                            mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), true, data);
                        }

                        Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                    else if (response.errorBody() != null) {
                        // The error body is only logged; the user sees the same reset-error toast
                        // whatever code or detail it holds.
                        ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(
                                response.errorBody().string(), ErrorBody.class);

                        if (errorBody != null) {
                            Log.e(TAG, String.format("error calling reset password, code: %s, detail: %s ",
                                    errorBody.code, errorBody.detail));
                        }

                        toggleVisibility(true);

                        Toast.makeText(getActivity(), R.string.error_reset_password, Toast.LENGTH_LONG).show();
                    }
                }
                catch (IOException | JsonSyntaxException e) {
                    // Reached when a body can't be read or isn't valid JSON, on either the success
                    // or the error path.
                    toggleVisibility(true);
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                toggleVisibility(true);
                Log.e(TAG, t.getMessage());
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * With false, shows the progress bar, hides both password fields and disables OK; with true,
     * reverses all three. It casts getDialog() to AlertDialog, so it expects the dialog built in
     * onCreateDialog.
     */
    private void toggleVisibility(boolean toggleToVisible) {
        mProgressBar.setVisibility(toggleToVisible ? View.GONE : View.VISIBLE);
        mNewPasswordLayout.setVisibility(toggleToVisible ? View.VISIBLE : View.GONE);
        mConfirmLayout.setVisibility(toggleToVisible ? View.VISIBLE : View.GONE);
        ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(toggleToVisible);
    }
}
