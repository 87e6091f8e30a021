/*
 * Abstract base for fragments that sets up shared helpers, a non-cancellable progress dialog and a
 * list of network calls that is cancelled on destroy. Links go through handleLink: a URL matching
 * a stored SSO entry opens that entry's selected URL, either at once or after the user confirms
 * device credentials or a password. The chosen entry and URL are kept in the saved state, so
 * onActivityResult can still open the link after the confirmation screen returns, even if the
 * fragment was recreated meanwhile.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.SSO;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getName();

    /**
     * Ties the result of either prompt, device credentials or password, back to the matching case
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_CONFIRM_CREDENTIALS = 11;
    private static final String STATE_SSO = "BaseFragment.SSO";
    private static final String STATE_SSO_URL = "BaseFragment.SSOURL";

    /**
     * Calls added to this list are cancelled in onDestroy, so their callbacks do not run against a
     * destroyed fragment.
     */
    protected List<Call> mCalls;
    protected AnalyticsHelper mAnalytics;
    protected UserService mUserService;
    protected PreferenceHelper mPrefs;
    protected View mParentContainer;
    protected ProgressDialog mProgressDialog;
    private SSO mCurrentSSO;
    private String mCurrentSSOURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coordinator view found here is the anchor for the snackbar in onActivityResult; it
        // requires the activity to be attached.
        mParentContainer = getActivity().findViewById(R.id.coordinator);
        mPrefs = PreferenceHelper.getInstance(getActivity());
        mAnalytics = AnalyticsHelper.getInstance(getActivity());
        mUserService = Utils.getUserService(getActivity());
        mCalls = new ArrayList<>();
        if (savedInstanceState != null) {
            // the reauthentication screen may still answer for the SSO link chosen before
            mCurrentSSO = GsonHelper.getInstance().getObjectFromJson(savedInstanceState.getString(STATE_SSO), SSO.class);
            mCurrentSSOURL = savedInstanceState.getString(STATE_SSO_URL);
        }

        // Back presses and outside touches cannot dismiss this dialog, so code that shows it must
        // also dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        Utils.setColors(getActivity(), mProgressDialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the entry as JSON and the URL as a plain string, the counterparts of the reads in
        // onCreate.
        outState.putString(STATE_SSO, GsonHelper.getInstance().getJsonFromObject(mCurrentSSO, SSO.class));
        outState.putString(STATE_SSO_URL, mCurrentSSOURL);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // some fragments, like the favorites fragment, show an options menu
        if (hasOptionsMenu()) {
            // no messaging or id cards from here
            menu.findItem(R.id.idcards).setVisible(false);
            menu.findItem(R.id.messages).setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        for (Call c : mCalls) {
            c.cancel();
        }
    }

    protected void handleLink(String url) {
        // matchSSO yields the stored SSO entry for this URL or null, and the result replaces any
        // entry kept from an earlier link.
        mCurrentSSO = PreferenceHelper.getInstance(getActivity()).matchSSO(url);

        // don't use SSO
        if (mCurrentSSO == null) {
            LinkHelper.openLink(getActivity(), Uri.parse(url));
        }

        // use SSO, and the correct URL
        else {
            // selectedIndex picks which of the entry's URLs opens, e.g. index 1 of [a, b] opens b,
            // so the tapped URL itself is not used.
            mCurrentSSOURL = mCurrentSSO.urls.get(mCurrentSSO.selectedIndex);
            // Entries flagged for reauthentication open only after the prompt succeeds, through
            // onActivityResult.
            if (mCurrentSSO.reauthenticate) {
                showSSOAuthScreen();
            } else {
                LinkHelper.openSSOLink(getActivity(), Uri.parse(mCurrentSSOURL), mCurrentSSO.id);
            }
        }
    }

    /**
     * The user needs to reauthenticate, so bring up the authentication screen
     */
    private void showSSOAuthScreen() {
        String promptMessage = getString(R.string.sso_reauth_message);

        // Device-credential confirmation is tried first on API 21 and up with a secure lock
        // screen; a null intent falls through to the password screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager km = (KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                Intent intent = km.createConfirmDeviceCredentialIntent(getString(R.string.reauth_device_title), promptMessage);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIALS);
                    // Returning here keeps the password screen from also starting.
                    return;
                }
            }
        }

        // device credentials not available, use password
        Intent intent = PasswordActivity.newIntent(getActivity(), getString(R.string.reauth_password_title), promptMessage);
        startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIALS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_CREDENTIALS:
                if (resultCode == Activity.RESULT_OK) {
                    // Relies on mCurrentSSO and mCurrentSSOURL set by handleLink before the prompt
                    // was shown, or restored in onCreate.
                    LinkHelper.openSSOLink(getActivity(), Uri.parse(mCurrentSSOURL), mCurrentSSO.id);
                } else {
                    // Any result other than RESULT_OK, including the user backing out, shows the
                    // invalid-credentials snackbar and opens nothing.
                    Snackbar.make(mParentContainer, R.string.error_invalid_credentials, Snackbar.LENGTH_LONG).show();
                }
                break;
            default:
                // Other request codes get the default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
