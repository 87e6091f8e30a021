/*
 * Shows a password-reset dialog with one input field and sends the entered username to the user
 * service's forgot-password call. Enter in the field and the OK button run the same check: empty
 * text shows a toast, and any other text starts the request. During the request the field is
 * hidden and a progress bar is shown. Success shows a snackbar in the hosting activity and closes
 * the dialog, while an error status or a network error brings the field back and shows a toast. A
 * separate "forgot email" link reports to the target fragment and closes the dialog.
 */
package co.pritavio.androidcore.view.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;
import co.pritavio.androidcore.view.EnterListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog for requesting a password reset for a user.
 */
public class ForgotPasswordDialog extends DialogFragment {

    /**
     * Argument keys the creator must put in the arguments bundle: the dialog message, the field
     * hint, and the toast text shown when the field is empty.
     */
    public static final String ARG_MESSAGE = "ForgotPasswordDialog.Message";
    public static final String ARG_HINT = "ForgotPasswordDialog.Hint";
    public static final String ARG_EMPTY_ERROR = "ForgotPasswordDialog.EmptyError";

    private static final String TAG = ForgotPasswordDialog.class.getName();

    private TextInputLayout mEditLayout;
    private TextInputEditText mEditText;
    private ProgressBar mProgressBar;
    private TextView mForgotEmailView;

    public ForgotPasswordDialog() {
        super();
    }

    /**
     * The layout is inflated with a null root because the AlertDialog supplies the parent for its
     * custom view.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is dereferenced with no null check, so the dialog must be given an
        // arguments bundle before it is shown.
        String message = getArguments().getString(ARG_MESSAGE);
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_forgot_password, null);
        mEditLayout = view.findViewById(R.id.edit_layout);
        mEditText = view.findViewById(R.id.edit);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mForgotEmailView = view.findViewById(R.id.forgot_email);
        mEditLayout.setHint(getArguments().getString(ARG_HINT));
        // The hint is reused as the content description, so accessibility services announce the
        // same label.
        mEditText.setContentDescription(getArguments().getString(ARG_HINT));

        mEditText.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                // Only emptiness is checked, so a value of spaces is still sent.
                if (!TextUtils.isEmpty(mEditText.getText())) {
                    forgotPassword(mEditText.getText().toString());
                } else {
                    Toast.makeText(getActivity(), getArguments().getString
                            (ARG_EMPTY_ERROR), Toast.LENGTH_LONG).show();
                    mEditText.requestFocus();
                }
            }
        });

        // Set colors
        Utils.setColors(getActivity(), null, mEditText, mForgotEmailView, mProgressBar);

        // Forgot email - hidden when user re-onboarding is disabled
        if (PreferenceHelper.getInstance(getActivity()).getConfig().application
                .re_onboard_enabled) {
            mForgotEmailView.setVisibility(View.VISIBLE);
        } else {
            mForgotEmailView.setVisibility(View.GONE);
        }
        mForgotEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signal re-onboarding to the target fragment
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                        null);
                dismiss();
            }
        });

        // Init dialog builder
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setView(view)
                .setMessage(message).setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, and getButton returns real buttons only after that, so
        // the listener setup must come after this call.
        super.onStart();
        //Get the dialog
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then there are no
        // buttons to set up.
        if (dialog == null) {
            return;
        }

        //Get the buttons
        final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        //Set the text color based on background
        int textColor = ColorHelper.improvedTextColorContrast(getActivity());
        positiveButton.setTextColor(textColor);
        negativeButton.setTextColor(textColor);

        //Initialize the click listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mEditText.getText())) {
                    forgotPassword(mEditText.getText().toString());
                } else {
                    Toast.makeText(getActivity(), getArguments().getString
                            (ARG_EMPTY_ERROR), Toast.LENGTH_LONG).show();
                    mEditText.requestFocus();
                }
            }
        });
    }

    private void forgotPassword(String username) {
        // Hides the input and shows progress until a callback runs; onFailure reverses both, and
        // onResponse closes the dialog.
        mProgressBar.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.GONE);
        Utils.hideKeyboard(mEditText);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();
        final Call<ResponseBody> call = Utils.getUserService(getActivity()).forgotPassword(
                ForgotPasswordRequest.newPasswordRequest(username, PreferenceHelper.getInstance
                        (getActivity()).getConfig().tenant_id));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Non-2xx replies are sent to onFailure so they get the same UI recovery, e.g. a
                // 404 reply logs "forgot password answered 404".
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("forgot password answered " + response.code()));
                    return;
                }
                // The snackbar is attached to the activity's coordinator view rather than the
                // dialog, so it stays visible after dismiss(); the activity's layout must contain
                // R.id.coordinator.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator), R
                        .string.forgot_password_sent, Snackbar.LENGTH_INDEFINITE);
                TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                // Lifts the snackbar's default single-line limit so the confirmation text can wrap
                // instead of being cut off.
                tv.setSingleLine(false);
                // With LENGTH_INDEFINITE the snackbar stays until this OK action closes it.
                snackbar.setAction(getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
                // The dialog closes only on success, after the snackbar has been shown.
                dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.VISIBLE);
                Log.e(TAG, t.getMessage());
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        });
    }

}
