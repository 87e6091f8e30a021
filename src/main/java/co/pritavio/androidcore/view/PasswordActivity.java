/*
 * Asks the signed-in user to re-enter their password before continuing. The title and message
 * shown come from the launching intent. The password, either submitted with the keyboard action or
 * the continue button, is checked against the user service with the stored username and tenant id.
 * A valid password finishes the activity with RESULT_OK. An invalid one shows a snackbar and
 * leaves the screen open. Both logout controls just finish without setting a result, so a caller
 * waiting for one gets the default RESULT_CANCELED.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.fragment.app.FragmentActivity;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.view.custom.IconDrawable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PasswordActivity extends FragmentActivity {
    private static final String TAG = "co.pritavio.androidcore.view.PasswordActivity";

    private PreferenceHelper mPrefs;

    private TextInputEditText mPasswordView;
    private Button mNextView;
    private TextView mForgotPasswordView;
    private TextView mLogoutView;
    private ImageView mLogoutImageView;


    /**
     * Extra keys written by newIntent and read back in onCreate.
     */
    private static final String EXTRA_TITLE = "PasswordActivity.Title";
    private static final String EXTRA_MESSAGE = "PasswordActivity.Message";

    /**
     * The RESULT_OK set after a valid password only reaches the caller if the intent is started
     * for a result.
     */
    public static Intent newIntent(Context context, String title, String message) {
        Intent intent = new Intent(context,PasswordActivity.class);

        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        mPrefs = PreferenceHelper.getInstance(this);

        TextView titleView = findViewById(R.id.title);
        TextView messageView = findViewById(R.id.message);

        mPasswordView = findViewById(R.id.password);
        mNextView = findViewById(R.id.continue_button);
        mForgotPasswordView = findViewById(R.id.forgot_password);
        mLogoutView = findViewById(R.id.logout);
        mLogoutImageView = findViewById(R.id.logout_image);

        // The keyboard's enter action submits the field exactly as the continue button does.
        mPasswordView.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                checkPassword(mPasswordView.getText().toString());
            }
        });

        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword(mPasswordView.getText().toString());
            }
        });

        // The image and the text logout controls behave identically: closing without a result.
        mLogoutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLogoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The sign-out icon is drawn in the same primary color as the tinted views below.
        mLogoutImageView.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_sign_out).color(ColorHelper.getPrimaryColor(this)));

        Bundle extras = getIntent().getExtras();
        // Without extras the title and message keep whatever the layout defines.
        if( extras != null ) {
            titleView.setText(extras.getString(EXTRA_TITLE));
            messageView.setText(extras.getString(EXTRA_MESSAGE));
        }

        // The password field and button get tinted backgrounds, and the two text links get the
        // primary text color.
        setColors(mPasswordView, mNextView, mForgotPasswordView, mLogoutView);
    }

    /**
     * Order of the checks matters: Button and EditText both extend TextView, so testing TextView
     * first would give them a text color instead of a tinted background. Views of any other type
     * are left unchanged.
     */
    protected void setColors( View... views) {
        int primaryColor = ColorHelper.getPrimaryColor(this);
        // SRC_IN keeps each background's shape and alpha but replaces its color with the primary
        // color.
        PorterDuffColorFilter porterDuffColorFilter = AppCompatDrawableManager.getPorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        for( View v : views ) {
            if( v instanceof Button ) {
                v.getBackground().setColorFilter(porterDuffColorFilter);
            } else if(v instanceof EditText ) {
                v.getBackground().setColorFilter(porterDuffColorFilter);
            } else if (v instanceof TextView ) {
                ((TextView)v).setTextColor(primaryColor);
            }
        }
    }

    private void checkPassword(String password) {
        // Uses the stored user's username, so a user must already be saved in the preferences.
        Credentials credentials = new Credentials( mPrefs.getUser().username, password);

        // The check runs asynchronously. The basic auth value built from the credentials is sent
        // with the tenant id from the stored config.
        Utils.getUserService(PasswordActivity.this)
                .validateCredentials(credentials.getBasicAuth(), mPrefs.getConfig().tenant_id)
                .enqueue(new AuthCallback(PasswordActivity.this) {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The keyboard is hidden before finishing so it does not linger over the
                        // previous screen.
                        Utils.hideKeyboard( mPasswordView );

                        // This is the only place a RESULT_OK is set.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                        // Every failure reported to onFail shows the same invalid-credentials
                        // message, whatever the error, and the user can try again.
                        Snackbar.make(findViewById(R.id.coordinator), R.string.error_invalid_credentials, Snackbar.LENGTH_LONG).show();
                    }
                });
    }
}
