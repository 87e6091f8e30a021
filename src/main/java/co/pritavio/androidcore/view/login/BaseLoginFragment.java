/*
 * Gives the login screens a common base whose onAttach stores the host activity, cast to
 * LoginEventInterface, in the protected mListener. The field is null until onAttach has run, so
 * subclasses can reach the host only after attaching.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;

import co.pritavio.androidcore.view.BaseFragment;

/**
 * Base for the login and onboarding screens hosted by LoginActivity: BaseFragment's shared fields,
 * progress dialog and call cancelling, plus the host's LoginEventInterface.
 */
public abstract class BaseLoginFragment extends BaseFragment {

    protected LoginEventInterface mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LoginEventInterface, or this cast throws
        // ClassCastException.
        mListener = (LoginEventInterface) context;
    }
}
