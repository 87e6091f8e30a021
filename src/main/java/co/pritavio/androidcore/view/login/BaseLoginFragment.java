package co.pritavio.androidcore.view.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Base for the login and onboarding screens hosted by LoginActivity: the host's
 * LoginEventInterface, shared helpers, a progress dialog, and cancelling tracked calls on destroy.
 */
public abstract class BaseLoginFragment extends Fragment {

    private static final String TAG = BaseLoginFragment.class.getName();

    /**
     * Created in onCreate. Calls added here are cancelled in onDestroy.
     */
    protected List<Call> mCalls;
    protected LoginEventInterface mListener;
    protected AnalyticsHelper mAnalytics;
    protected UserService mUserService;
    protected PreferenceHelper mPrefs;
    protected View mParentContainer;
    protected ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LoginEventInterface, or this cast throws
        // ClassCastException.
        mListener = (LoginEventInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up in the host activity; the Snackbars of these screens anchor to this view.
        mParentContainer = getActivity().findViewById(R.id.coordinator);
        mPrefs = PreferenceHelper.getInstance(getActivity());
        mAnalytics = AnalyticsHelper.getInstance(getActivity());
        mUserService = Utils.getUserService(getActivity());
        mCalls = new ArrayList<>();

        // Non-cancelable, so neither back nor an outside touch dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        Utils.setColors(getActivity(), mProgressDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        for (Call c : mCalls) {
            c.cancel();
        }
    }
}
