/*
 * Every test starts the same way. BackendServer runs with its state reset, Firebase is initialised
 * through its content provider, and the static fields of selected classes are cleared by
 * reflection, so singletons are rebuilt against the current application. signIn drives the real
 * sign-in form and hands back the HomeActivity intent for subclasses to launch. waitUntil is the
 * polling loop that all asynchronous checks rely on.
 */
package co.pritavio.androidcore;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Base of the app's Robolectric tests: a fresh backend stand-in state and fresh app singletons for
 * each test, and a wait that runs the main looper while network calls complete on other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // Retrofit posts callbacks to the main thread only when it sees Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected BackendServer backend;

    @Before
    public void setUpBackendAndSingletons() throws Exception {
        // reset() follows start() so that changes an earlier test made on the backend, such as a
        // new password, do not carry over.
        backend = BackendServer.start();
        backend.reset();
        // Android creates the providers the manifest declares when the process starts; Robolectric
        // creates them on first use, so start Firebase's as the device would.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "co.pritavio.androidapp.greenplains.firebaseinitprovider");
        // Singletons keep the previous test's Context and preferences: start each test without them.
        for (String name : new String[]{"co.pritavio.androidcore.PreferenceHelper",
                "co.pritavio.androidcore.AnalyticsHelper",
                "co.pritavio.androidcore.model.component.ComponentSet",
                "co.pritavio.androidcore.model.idcards.CardDatabase",
                // a snackbar left current by an earlier test would hold this test's back
                "com.google.android.material.snackbar.SnackbarManager"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                // Only static, non-final, reference-typed fields are nulled. Field.set cannot
                // write a static final field, and setting a primitive to null throws
                // IllegalArgumentException.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    // setAccessible lets private fields be written as well.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Signs in on the default tenant's sign-in form as a user does, and returns the intent that the
     * login screen starts HomeActivity with.
     */
    protected Intent signIn(String username, String password) {
        // LoginActivity is built directly with the same intent CompanyPasscodeFragment starts it
        // with, so LaunchActivity is skipped.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false)).setup().get();
        // The form appears only after the asynchronous config load; until then findViewById
        // returns null.
        waitUntil(() -> login.findViewById(R.id.login_button) != null);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity below
        // can still take it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is a deadline, not a count of tries. Each round idles the looper, checks, then
        // sleeps 20 ms, so there are at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks that background threads posted, such as network replies,
            // so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition met in the last
            // round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure, keeping the cause.
                throw new AssertionError(e);
            }
        }
    }
}
