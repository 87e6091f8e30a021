/*
 * Entry screen that immediately opens the login screen and then finishes itself, so pressing Back
 * from login does not return here.
 */
package co.pritavio.androidapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.view.login.LoginActivity;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Go to login activity
        startActivity(LoginActivity.newIntent(this, null, false));
        finish();
    }
}
