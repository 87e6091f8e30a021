/*
 * Shows a passcode field and a continue button that lead to one submit path. That path stores the
 * text left after trimming (an empty entry included), then starts LoginActivity and finishes the
 * host activity, so Back does not return to this screen.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.view.EnterListener;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Takes the company passcode, which is the tenant ID, when no config is stored. The passcode is
 * stored as the multi-tenant ID and LoginActivity is opened; its config call loads that tenant, or
 * for an unknown one changes tenant and comes back here.
 */
public class CompanyPasscodeFragment extends Fragment {

    private TextInputEditText mPasscodeView;
    private Button mContinueButton;

    public static CompanyPasscodeFragment newInstance() {
        return new CompanyPasscodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_company_passcode, container, false);

        mPasscodeView = view.findViewById(R.id.passcode);
        mContinueButton = view.findViewById(R.id.continue_button);

        // Enter on the keyboard and a click on the button both call submitPasscode, so both ways
        // store the passcode and navigate in the same way.
        mPasscodeView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                submitPasscode();
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasscode();
            }
        });

        Utils.setColors(getActivity(), null, mPasscodeView, mContinueButton);

        return view;
    }

    /**
     * The steps run in a fixed order. The keyboard is hidden and the ID is stored before
     * LoginActivity starts, because the new activity's config call reads the stored multi-tenant
     * ID.
     */
    private void submitPasscode() {
        String passcode = mPasscodeView.getText().toString().trim();

        Utils.hideKeyboard(mPasscodeView);

        PreferenceHelper.getInstance(getActivity()).setMultiTenantId(passcode);

        startActivity(LoginActivity.newIntent(getActivity(), null, false));
        // finish() runs after startActivity, so the host leaves the back stack only once
        // LoginActivity has been launched.
        getActivity().finish();
    }
}
