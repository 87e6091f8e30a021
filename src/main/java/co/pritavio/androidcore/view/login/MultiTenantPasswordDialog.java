/*
 * Asks for the multi-tenant app password, fetches the tenant list with it and reports back through
 * OnDialogResultListener. onAttach takes the host activity as the listener. onCreateDialog builds
 * the view and wires the keyboard action, and onStart replaces the button handlers so that
 * pressing OK leaves the dialog open while the request runs. getTenants swaps the field for a
 * progress bar, saves the password on success and returns the tenants as a result, or restores the
 * field so the user can retry. Cancel, back and outside taps report RESULT_CANCELED.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.TenantsResponse;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiTenantPasswordDialog extends DialogFragment {
    public static final String ARG_REQUEST_CODE = "MultiTenantPasswordDialog.RequestCode";

    private static final String TAG = MultiTenantPasswordDialog.class.getCanonicalName();
    private static final String ERROR_CODE_INVALID_PASSWORD = "INVALID_PASSWORD";

    private TextInputLayout mPasswordLayout;
    private AppCompatEditText mPasswordView;
    private ProgressBar mProgressBar;

    /**
     * Set only when the dialog has no target fragment and the context implements the interface;
     * every result is reported through it.
     */
    private OnDialogResultListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getTargetFragment() == null) {
            try {
                // A host that does not implement the interface only gets a log line; the listener
                // stays unset.
                mListener = (OnDialogResultListener) context;
            } catch (ClassCastException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because AlertDialog.Builder.setView supplies the container.
        View rootView = inflater.inflate(R.layout.dialog_multi_tenant_password, null);

        mPasswordLayout = rootView.findViewById(R.id.password_layout);
        mPasswordView = rootView.findViewById(R.id.password);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // The IME action comes without a key event; an Enter key press sends both down and up
            // and acts on ACTION_DOWN only, so either starts one request.
            if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Utils.hideKeyboard(mPasswordView);
                    getTenants();
                    return true;
                }
            }
            return false;
        });

        Utils.setColors(getActivity(), null, mPasswordView, mProgressBar);

        // Both buttons get null listeners here and onStart installs the real ones, since
        // AlertDialog's own button handling dismisses on every click.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(rootView)
                .setMessage("Enter multi-tenant app password")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside counts as cancel.
        mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Without a dialog there are no buttons to style or wire.
        if (dialog == null) return;

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        int iconColor = ColorHelper.getPrimaryColor(getActivity());

        positiveButton.setTextColor(iconColor);
        negativeButton.setTextColor(iconColor);

        // This listener replaces the default dismissing one, so the dialog stays up during the
        // request and closes only on success or cancel.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTenants();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's RESULT_CANCELED branch finishes the activity.
                mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), Activity.RESULT_CANCELED, null);
                dismiss();
            }
        });
    }

    private void getTenants() {
        // The field is not checked locally; an empty password is still sent.
        String password = mPasswordView.getText().toString();

        // false hides the field, shows the progress bar and disables OK, so neither the button nor
        // the hidden field can start a second request during this one.
        toggleVisibility(false);

        Utils.hideKeyboard(mPasswordView);

        Call<ResponseBody> call = Utils.getUserService(getActivity()).getTenants(password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // Saving only after a successful response lets MultiTenantActivity skip
                        // this dialog on the next launch.
                        PreferenceHelper.getInstance(getActivity()).setMultiTenantPassword(password);

                        TenantsResponse tenantsResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TenantsResponse.class);
                        if (tenantsResponse != null) {
                            Intent intent = new Intent();
                            // Copied into a new ArrayList, which is Serializable for the intent
                            // extra and modifiable for the placeholder the activity inserts.
                            intent.putExtra(MultiTenantActivity.EXTRA_TENANTS, new ArrayList<>(tenantsResponse.tenants));
                            mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), Activity.RESULT_OK, intent);
                            dismiss();
                        } else {
                            // A body that parses to null brings back the form for another try.
                            toggleVisibility(true);
                            Log.e(TAG, "empty tenants response");
                        }
                    } else if (response.errorBody() != null) {
                        // On an error response the form returns first, and a detail toast follows
                        // only if the error body parses.
                        toggleVisibility(true);
                        String errorString = response.errorBody().string();
                        ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(errorString, ErrorBody.class);
                        if (errorBody != null) {
                            Toast.makeText(getActivity(), errorBody.detail, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));
                        }
                    }
                } catch (Exception e) {
                    toggleVisibility(true);
                    Log.e(TAG, String.format("error parsing response: %s ", e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                toggleVisibility(true);
                Log.e(TAG, "error changing password: " + t.getMessage());
            }
        });
    }

    /**
     * show=true is the idle form, with the field visible, the progress bar gone and OK enabled;
     * false is the busy state. The cast on getDialog means this needs the dialog to exist.
     */
    private void toggleVisibility(boolean show) {
        mProgressBar.setVisibility(show ? View.GONE : View.VISIBLE);
        mPasswordLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(show);
    }

    /**
     * requestCode echoes ARG_REQUEST_CODE, resultCode is Activity.RESULT_OK or RESULT_CANCELED,
     * and data carries EXTRA_TENANTS on OK and is null on cancel.
     */
    public interface OnDialogResultListener {
        void onDialogResult(int requestCode, int resultCode, Intent data);
    }
}
