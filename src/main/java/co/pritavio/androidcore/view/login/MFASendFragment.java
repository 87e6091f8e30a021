/*
 * Shows a lock icon and a prompt naming the app, then reveals one button per delivery channel
 * listed in the stored MFA settings. Tapping a button asks mListener to send the code through that
 * channel.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.MFA;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class MFASendFragment extends BaseLoginFragment {
  private static final String TAG = MFASendFragment.class.getName();

  private IconTextView mLockImage;
  private TextView mDescription;
  private Button mEmailButton;
  private Button mSMSButton;
  private Button mOTPButton;

  public static MFASendFragment newInstance() {
    return new MFASendFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mfa_send, container, false);

    mLockImage = view.findViewById(R.id.lock_image);
    mDescription = view.findViewById(R.id.description);
    mEmailButton = view.findViewById(R.id.email_button);
    mSMSButton = view.findViewById(R.id.sms_button);
    mOTPButton = view.findViewById(R.id.otp_button);

    // The FontAwesome key is wrapped into an Iconify string so IconTextView draws the lock glyph,
    // tinted with the primary color.
    mLockImage.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_lock.key()));
    mLockImage.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

    mDescription.setText(getString(R.string.mfa_choose_description, getString(R.string.app_name)));

    MFA mfaSettings = mPrefs.getMFASettings();
    // A button is made visible and labelled only when its method is in methods; the label embeds
    // the masked contact from the settings, such as sanitized_email. Otherwise it keeps the
    // visibility the layout gave it.
    if (mfaSettings.methods.contains("email")) {
      mEmailButton.setVisibility(View.VISIBLE);
      mEmailButton.setText(getString(R.string.mfa_button_email, mfaSettings.sanitized_email));

      mEmailButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The same key that was matched in methods is passed on, so the listener receives
          // exactly the channel the settings offered.
          mListener.sendMFA("email");
        }
      });
    }

    if (mfaSettings.methods.contains("sms")) {
      mSMSButton.setVisibility(View.VISIBLE);
      mSMSButton.setText(getString(R.string.mfa_button_sms, mfaSettings.sanitized_sms));

      mSMSButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mListener.sendMFA("sms");
        }
      });
    }

    // No progress dialog is passed, unlike the lookup screen, so only the icon and buttons are
    // colored.
    Utils.setColors(getActivity(), null, mLockImage, mEmailButton, mSMSButton, mOTPButton);

    return view;
  }
}
