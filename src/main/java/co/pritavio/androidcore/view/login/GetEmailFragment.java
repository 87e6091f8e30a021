/*
 * Asks the user to type an email address twice, checks its shape and that both entries match, then
 * sends it as a communication-preferences update. Enter in the confirm field and the Next button
 * both run the same check. The update request carries basic auth from the listener's credentials
 * and the tenant id from the stored config. On success the listener receives the email, and on
 * failure a snackbar reports a generic error. The progress dialog, parent container, services,
 * preferences, listener and call list are inherited from BaseLoginFragment.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;
import co.pritavio.androidcore.view.EnterListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen for requesting email from user
 */
public class GetEmailFragment extends BaseLoginFragment {

    private static final String TAG = GetEmailFragment.class.getName();
    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");

    private TextInputEditText mEmailView;
    private TextInputEditText mConfirmView;
    private Button mNextButton;

    public static GetEmailFragment newInstance() {
        return new GetEmailFragment();
    }

    public GetEmailFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_user_email, container, false);
        mEmailView = rootView.findViewById(R.id.email);
        mConfirmView = rootView.findViewById(R.id.confirm_email);
        mNextButton = rootView.findViewById(R.id.next_button);

        mConfirmView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                saveEmail();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEmail();
            }
        });

        // The progress dialog is passed to setColors with the inputs, so it gets the same
        // colouring.
        Utils.setColors(getActivity(), mProgressDialog, mEmailView, mConfirmView, mNextButton);

        return rootView;
    }

    private void saveEmail() {
        String email = mEmailView.getText().toString().toLowerCase(Locale.ROOT);
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            Snackbar.make(mParentContainer, R.string.email_not_valid, Snackbar
                    .LENGTH_SHORT).show();
            // Focus moves to the field that failed the check, so the user can correct it at once.
            mEmailView.requestFocus();
        } else if (!email.equals(mConfirmView.getText().toString().toLowerCase(Locale.ROOT))) {
            Snackbar.make(mParentContainer, R.string.emails_do_not_match, Snackbar
                    .LENGTH_SHORT).show();
            mConfirmView.requestFocus();
        } else {
            // The lowercased address is what gets sent and passed to the listener.
            updateEmail(email);
        }
    }

    private void updateEmail(final String email) {
        mProgressDialog.setMessage(getString(R.string.verifying));
        mProgressDialog.show();
        Utils.hideKeyboard(mConfirmView);
        UpdateCommprefsRequest request = new UpdateCommprefsRequest();
        request.email = email;
        Call<ResponseBody> call = mUserService.updateCommprefs(mListener.getCredentials()
                .getBasicAuth(), mPrefs.getConfig().tenant_id, request);
        // The call is kept in the inherited mCalls list.
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Both outcomes dismiss the progress dialog opened at the start of this method
                // before doing anything else.
                mProgressDialog.dismiss();
                mListener.onEmailConfirmed(email);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                mProgressDialog.dismiss();
                Log.e(TAG, "error soliciting user email: " + t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }

}
