/*
 * Robolectric tests of app start. LaunchActivity must hand over to LoginActivity and finish.
 * LoginActivity must then show the sign-in form or, when the backend does not answer, add a dialog
 * fragment tagged "retry". Robolectric only records started activities, so launchToLogin builds
 * LoginActivity itself from the recorded intent. AppTestBase supplies the running backend and
 * waitUntil, which keeps the main looper running while network replies arrive.
 */
package co.pritavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.login.LoginActivity;
import co.pritavio.androidcore.view.login.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

import stubs.backend.BackendServer;

public class LaunchActivityTest extends AppTestBase {

    private LoginActivity launchToLogin() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // getNextStartedActivity removes the intent from the shadow's list, so each started intent
        // can be taken only once.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void startShowsTheGroupTenantsSignInForm() throws Exception {
        LoginActivity login = launchToLogin();
        // The fragment swap is waited for, not asserted at once, because the config call completes
        // asynchronously.
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
        // the splash gives way to the fields
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(View.VISIBLE, login.findViewById(R.id.fields_container).getVisibility());
        for (int id : new int[]{R.id.username, R.id.password, R.id.login_button, R.id.forgot_username,
                R.id.terms, R.id.privacy}) {
            View view = login.findViewById(id);
            assertNotNull(view);
            // isShown is true only when the view and all its ancestors are visible, so a hidden
            // container would fail this check too.
            assertTrue(view.isShown());
        }

        // The start command (README) renders with native graphics: keep a picture of the screen.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = login.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so setup() must already have
            // measured the window; ARGB_8888 keeps full colour and alpha.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void startWithoutTheBackendOffersRetry() {
        // Stopping the backend before launch makes the config request fail to connect, and that
        // failure is what brings up the retry fragment.
        backend.stop();
        LoginActivity login = launchToLogin();
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("retry") != null);
    }

    @Test
    public void aConfigFailureWhileInTheBackgroundOffersRetryOnReturn() throws Exception {
        backend.stop();
        ActivityController<LoginActivity> controller;
        // this port takes the config call and answers nothing until it closes
        try (ServerSocket silent = new ServerSocket(BackendServer.PORT)) {
            controller = Robolectric.buildActivity(LoginActivity.class,
                    LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false)).setup();
            // The activity goes to the background with its state saved while the call still hangs.
            // Leaving the try block closes the socket, so the call fails only after this point.
            controller.pause().stop().saveInstanceState(new Bundle());
        }
        LoginActivity login = controller.get();
        // The retry fragment has to be added while the activity is still stopped.
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("retry") != null);
        // The dialog is expected to be showing only once the activity is started and resumed
        // again.
        controller.start().resume();
        assertTrue(((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("retry")).getDialog().isShowing());
    }
}
