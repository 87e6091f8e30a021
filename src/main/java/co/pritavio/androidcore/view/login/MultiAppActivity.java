/*
 * Entry screen that routes by stored configuration. With none, it shows the company passcode
 * fragment; otherwise it opens the login screen and finishes itself. A delayed task on a static
 * handler reveals the input fields after the splash. If no configuration exists by then, the task
 * rearranges the shared login layout to show only the terms link.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;

public class MultiAppActivity extends AppCompatActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MultiAppActivity.class.getName();
    /**
     * Used by the delayed runnable below, so the fields stay hidden for 1.25 seconds after
     * onCreate.
     */
    private static final int SPLASH_DURATION = 1250;
    private final static Handler mSplashHandler = new Handler();

    private PreferenceHelper mPrefs;
    private ViewGroup mFieldsContainer;

    public static Intent newIntent(Context context) {
        return new Intent(context, MultiAppActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPrefs = PreferenceHelper.getInstance(this);

        mFieldsContainer = findViewById(R.id.fields_container);
        // The layout is shared with the login screen. The terms block starts hidden here and is
        // shown again only by the delayed runnable.
        findViewById(R.id.terms_container).setVisibility(View.GONE);

        final ImageView splashImage = findViewById(R.id.splash_image);

        if (mPrefs.getConfig() == null) {
            splashImage.setImageResource(R.drawable.ic_multitenant_app);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, CompanyPasscodeFragment.newInstance())
                    .commitAllowingStateLoss();
        }
        else {
            startActivity(LoginActivity.newIntent(this, null, false));
            finish();
        }

        Utils.setColors(this, null);

        mSplashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFieldsContainer.setVisibility(View.VISIBLE);

                // Checked again when the runnable runs rather than reusing the onCreate result.
                // The terms-only layout is applied only if there is still no configuration after
                // the delay.
                if (mPrefs.getConfig() == null) {
                    // A weight of 0.5 lets the splash image take a share of the leftover space in
                    // its LinearLayout parent at wrap-content size.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0.5f);
                    splashImage.setLayoutParams(lp);

                    findViewById(R.id.select_tenant).setVisibility(View.GONE);
                    findViewById(R.id.divider1).setVisibility(View.GONE);
                    findViewById(R.id.privacy).setVisibility(View.GONE);
                    findViewById(R.id.divider2).setVisibility(View.GONE);

                    findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LinkHelper.openLink(MultiAppActivity.this, Uri.parse(getString(R.string.generic_toc)));
                        }
                    });

                    findViewById(R.id.terms_container).setVisibility(View.VISIBLE);
                }
            }
        }, SPLASH_DURATION);
    }
}
