/*
 * Collects a last name plus two configurable identifiers, each either a masked ID, an email, or a
 * three-field date of birth, and turns them into an onboarding code in two network steps.
 * onCreateView rebuilds the layout in the order the app config dictates and wires focus
 * auto-advance across the date fields plus a lookup trigger on the last field and the button.
 * lookupUser validates the date and sends the lookup; the first returned link's code goes to
 * getOnboardingInfo, which fetches the onboarding details and passes them, with the entered
 * values, to mListener. Both steps read the inherited mPrefs config, mUserService, mCalls,
 * mProgressDialog and mListener, and report failures through a Snackbar on mParentContainer.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.model.user.OnboardingLookupResponse;
import co.pritavio.androidcore.view.EnterListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This fragment looks up the onboarding code of an anonymous user from the last name and the
 * configured second and third identifiers.
 */
public class LookupAnonymousUserFragment extends BaseLoginFragment {
  private static final String TAG = LookupAnonymousUserFragment.class.getName();
  /**
   * Bundle key for the reonboard flag; it is read back and sent with both the lookup and the
   * onboarding-info requests.
   */
  private static final String ARG_REONBOARD = "LookupAnonymousUserFragment.Reonboard";
  /**
   * Format the service receives for a birthday, e.g. 1990-02-14.
   */
  private static final String LOOKUP_DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Format the three date fields are joined into before parsing, e.g. 02-14-1990.
   */
  private static final String ENTRY_DATE_FORMAT = "MM-dd-yyyy";
  /**
   * Error-body code that gets the specific invalid-PIN message instead of the generic lookup
   * error.
   */
  private static final String ERROR_CODE_ONB_PIN_ERROR = "ONBOARD_PIN_MISMATCH";

  private TextInputEditText mLastNameView;
  private AppCompatEditText mBirthdayMMView;
  private AppCompatEditText mBirthdayDDView;
  private AppCompatEditText mBirthdayYYYYView;
  private TextInputEditText mSecondIDView;
  private TextInputEditText mThirdIDView;
  private Button mNextButton;

  /**
   * Create through this factory: later code calls getArguments().getBoolean directly, and
   * getArguments() returns null when no bundle was set.
   */
  public static LookupAnonymousUserFragment newInstance(boolean reonboard) {

    LookupAnonymousUserFragment fragment = new LookupAnonymousUserFragment();

    Bundle args = new Bundle();
    args.putBoolean(ARG_REONBOARD, reonboard);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_lookup_anonymous_user, container, false);

    // All child views are looked up before the parent is emptied, so these references stay valid
    // and the views can be re-added in a config-driven order.
    LinearLayout parentLayout = view.findViewById(R.id.parent_layout);
    View instructionsView = view.findViewById(R.id.anon_onboarding_info);
    View lastNameView = view.findViewById(R.id.last_name_layout);
    mLastNameView = view.findViewById(R.id.last_name);
    View birthdayLabelView = view.findViewById(R.id.dob_label);
    View birthdayView = view.findViewById(R.id.dob_layout);
    mBirthdayMMView = view.findViewById(R.id.birthday_mm);
    mBirthdayDDView = view.findViewById(R.id.birthday_dd);
    mBirthdayYYYYView = view.findViewById(R.id.birthday_yyyy);
    TextInputLayout secondIDViewLayout = view.findViewById(R.id.second_id_layout);
    mSecondIDView = view.findViewById(R.id.second_id);
    TextInputLayout thirdIdViewLayout = view.findViewById(R.id.third_id_layout);
    mThirdIDView = view.findViewById(R.id.third_id);
    mNextButton = view.findViewById(R.id.next_button);

    // Remove the views from the hierarchy so we can re-order as necessary
    parentLayout.removeAllViews();

    // Add the instructions
    parentLayout.addView(instructionsView);

    // Add the last name view
    parentLayout.addView(lastNameView);

    // The configured type decides what is shown for the second identifier. SourceID and SSOID mask
    // the input behind a password toggle and then fall through to the Email case, which adds the
    // text layout with the configured hint. DOB adds the date label and row instead. Any other
    // value adds nothing, and a null type would throw, as switching on a null String does.
    final String secondIdType = mPrefs.getConfig().application.second_onboarding_identifier_type;
    switch (secondIdType) {
      case "SourceID":
      case "SSOID":
        mSecondIDView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        secondIDViewLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        mSecondIDView.setTransformationMethod(new PasswordTransformationMethod());
      case "Email":
        parentLayout.addView(secondIDViewLayout);
        secondIDViewLayout.setHint(mPrefs.getConfig().application.second_onboarding_identifier);

        break;

      case "DOB":
        parentLayout.addView(birthdayLabelView);
        parentLayout.addView(birthdayView);

        // Move on to the third id once the 4 digit year is complete
        mBirthdayYYYYView.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {

          }

          @Override
          public void afterTextChanged(Editable s) {
            if (s.length() == 4) {
              mThirdIDView.requestFocus();
            }
          }
        });

        break;
    }

    // Same choice as for the second identifier, but this field comes last. Its editor action is
    // set to Done and bound to lookupListener, so pressing enter there starts the lookup.
    final String thirdIdType = mPrefs.getConfig().application.third_onboarding_identifier_type;
    switch (thirdIdType) {
      case "SourceID":
      case "SSOID":
        mThirdIDView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        thirdIdViewLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        mThirdIDView.setTransformationMethod(new PasswordTransformationMethod());
      case "Email":
        parentLayout.addView(thirdIdViewLayout);
        thirdIdViewLayout.setHint(mPrefs.getConfig().application.third_onboarding_identifier);
        mThirdIDView.setOnEditorActionListener(lookupListener);
        mThirdIDView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        break;

      case "DOB":
        parentLayout.addView(birthdayLabelView);
        parentLayout.addView(birthdayView);

        // With DOB last, the year field carries the Done action, and the watcher below starts the
        // lookup by itself once four digits are typed.
        mBirthdayYYYYView.setOnEditorActionListener(lookupListener);
        mBirthdayYYYYView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mBirthdayYYYYView.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {

          }

          @Override
          public void afterTextChanged(Editable s) {
            // The year is the last field, so look up the user once it is complete
            if (s.length() == 4) {
              Utils.hideKeyboard(mBirthdayYYYYView);
              lookupUser();
            }
          }
        });

        break;
    }

    // Month to day and day to year auto-advance are always attached, whether or not a date row was
    // added; each fires when its field reaches two characters.
    mBirthdayMMView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() == 2) {
          mBirthdayDDView.requestFocus();
        }
      }
    });

    mBirthdayDDView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() == 2) {
          mBirthdayYYYYView.requestFocus();
        }
      }
    });

    // Now add the last button
    parentLayout.addView(mNextButton);

    // The button is added last so it sits below whichever identifier views were chosen above.
    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        lookupUser();
      }
    });

    // The progress dialog is colored here alongside the inputs because lookupUser shows it later.
    Utils.setColors(getActivity(), mProgressDialog, mLastNameView, mBirthdayMMView,
      mBirthdayDDView, mBirthdayYYYYView, mSecondIDView, mThirdIDView, mNextButton);

    return view;
  }

  /**
   * Joins the three date fields with dashes, parses them strictly as month-day-year, and reformats
   * as year-month-day. Example: 02, 14, 1990 become "02-14-1990" and then "1990-02-14".
   * Non-lenient parsing rejects impossible dates such as 02-30-1990 instead of rolling them into
   * March. Unparsable input, including empty fields, returns null.
   */
  private String getBirthdayString() {
    // Gather the birthday
    String birthday = "" + mBirthdayMMView.getText().toString() + "-" + mBirthdayDDView.getText().toString() + "-" + mBirthdayYYYYView.getText().toString();
    SimpleDateFormat birthdayFormatter = new SimpleDateFormat(ENTRY_DATE_FORMAT);
    birthdayFormatter.setLenient(false);

    SimpleDateFormat lookupFormatter = new SimpleDateFormat(LOOKUP_DATE_FORMAT, Locale.US);
    try {
      return lookupFormatter.format(birthdayFormatter.parse(birthday));
    } catch (ParseException pe) {
      Log.d(TAG, String.format("un-parsable date: %s", birthday));
    }

    return null;
  }

  private void lookupUser() {
    // Validate the birthday, when an identifier is the DOB, before doing anything
    String birthday = getBirthdayString();
    // The null birthday only matters when an identifier really is DOB; with no date row configured
    // the empty fields parse to null and are ignored.
    if (TextUtils.isEmpty(birthday) && (mPrefs.getConfig().application.second_onboarding_identifier_type.equals("DOB") || mPrefs.getConfig().application.third_onboarding_identifier_type.equals("DOB"))) {
      Snackbar.make(mParentContainer, R.string.error_invalid_birthday, Snackbar.LENGTH_LONG).show();
      return;
    }

    // The dialog stays up until the lookup call answers; every exit path of the callback dismisses
    // it.
    mProgressDialog.setMessage(getString(R.string.loading));
    mProgressDialog.show();

    // Start looking up the user
    // Either of these could be the birthday
    String secondId = mPrefs.getConfig().application.second_onboarding_identifier_type.equals("DOB") ? birthday : mSecondIDView.getText().toString();
    String thirdId = mPrefs.getConfig().application.third_onboarding_identifier_type.equals("DOB") ? birthday : mThirdIDView.getText().toString();
    Call<ResponseBody> call = mUserService.lookupAnonymousUser(mPrefs.getConfig().tenant_id, mLastNameView.getText().toString(), secondId, thirdId, getArguments().getBoolean(ARG_REONBOARD));
    // The call is recorded in the inherited mCalls collection before it is enqueued.
    mCalls.add(call);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          mProgressDialog.dismiss();
          if (response.isSuccessful()) {
            // Try and parse the response
            OnboardingLookupResponse onboardingLookupResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), OnboardingLookupResponse.class);

            if ((onboardingLookupResponse != null) && (!onboardingLookupResponse.onboarding_links.isEmpty())) {
              // If so, send the next page
              OnboardingLookupResponse.OnboardingLink onboardingLink = onboardingLookupResponse.onboarding_links.get(0);
              getOnboardingInfo(onboardingLink.onboarding_code);
            }

          } else if (response.errorBody() != null) {
            // Try and parse the response
            ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
            if (errorBody != null) {
              Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));

              // A null code is mapped to the empty string because switching on a null String
              // throws; the empty string falls to the generic message.
              switch (errorBody.code != null ? errorBody.code : "") {
                case ERROR_CODE_ONB_PIN_ERROR:
                  // Tell the user that they got this one wrong
                  Snackbar.make(mParentContainer, R.string.error_invalid_pin, Snackbar.LENGTH_LONG).show();
                  break;
                default:
                  Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
                  break;
              }
            } else {
              Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
            }
          }
        } catch (IOException e) {
          mProgressDialog.dismiss();
          Log.e(TAG, e.getMessage());
          Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        mProgressDialog.dismiss();
        Log.e(TAG, t.getMessage());
        Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Second step, started only from a successful lookup. It shows no progress dialog of its own.
   */
  private void getOnboardingInfo(final String onboardingCode) {
    // Call the onboarding endpoint to get all the field information necessary for onboarding
    Call<ResponseBody> call = mUserService.getOnboardingInfo(onboardingCode, mPrefs.getConfig().tenant_id, getArguments().getBoolean(ARG_REONBOARD));
    mCalls.add(call);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          if (response.isSuccessful()) {
            // Try and parse the response
            GetOnboardingInfoResponse onboardingResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), GetOnboardingInfoResponse.class);
            // On success, the first onboarding entry is stored on the listener first, then
            // onLookupUserValidated is called with the code, the reonboard flag and the
            // identifiers. A DOB identifier is re-read from the date fields at this moment and
            // reformatted. An empty or unparsable response produces no message.
            if ((onboardingResponse != null) && (!onboardingResponse.onboarding.isEmpty())) {
              mListener.setOnboardingInfo(onboardingResponse.onboarding.get(0));

              mListener.onLookupUserValidated(onboardingCode, getArguments().getBoolean(ARG_REONBOARD),
                mLastNameView.getText().toString(),
                mPrefs.getConfig().application.second_onboarding_identifier_type.equals("DOB") ? getBirthdayString() : mSecondIDView.getText().toString(),
                mPrefs.getConfig().application.third_onboarding_identifier_type.equals("DOB") ? getBirthdayString() : mThirdIDView.getText().toString()
              );
            }

          } else if (response.errorBody() != null) {
            // Try and parse the response
            ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
            if (errorBody != null) {
              Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));
            }

            // Unlike the lookup step, every error response here shows the generic message; the
            // parsed code is only logged.
            Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e(TAG, t.getMessage());
        Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
      }
    });
  }

  /**
   * EnterListener routes the enter or Done action to onEnterPressed. This listener is attached
   * only to whichever field ends the form, the third identifier or the birth year.
   */
  TextView.OnEditorActionListener lookupListener = new EnterListener() {
    @Override
    public void onEnterPressed() {
      lookupUser();
    }
  };


}
