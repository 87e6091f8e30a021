/*
 * Signs a user in, opens the password screen with a title and message, and enters a wrong password
 * and then the right one. A wrong password must show the invalid-credentials text while the screen
 * stays open. The right one must finish the screen with RESULT_OK. The private shows helper
 * searches the whole view tree for a TextView with exactly that text.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class PasswordActivityTest extends AppTestBase {

    @Test
    public void theRightPasswordIsOkAndAWrongOneIsRefused() {
        // The password is checked against the signed-in user, so the sign-in must come before the
        // activity is built.
        signIn("jsmith", "password1");
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class,
                PasswordActivity.newIntent(RuntimeEnvironment.getApplication(), "Title", "Message")).setup().get();

        ((EditText) activity.findViewById(R.id.password)).setText("password2");
        activity.findViewById(R.id.continue_button).performClick();
        String refused = activity.getString(R.string.error_invalid_credentials);
        // The error shows up some time after the click, so the test waits for it instead of
        // asserting at once.
        waitUntil(() -> shows(activity.getWindow().getDecorView(), refused));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.password)).setText("password1");
        activity.findViewById(R.id.continue_button).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Depth-first search from v that returns true as soon as any TextView in the subtree shows
     * exactly the text, with no substring match. A leaf that is neither a matching TextView nor a
     * ViewGroup gives false.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
