/*
 * Tests the tenant picker. MultiTenantActivity asks for an API key in a dialog tagged password,
 * loads the tenant list with that key into a NiceSpinner, and on a choice stores the tenant id and
 * key and starts LoginActivity. The tests cover a refused key, sending by the keyboard's done
 * action, cancelling, a result that carries no list, and a stored key when the backend does not
 * answer.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;

import org.angmarch.views.NiceSpinner;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MultiTenantActivityTest extends AppTestBase {

    private static AlertDialog passwordDialog(MultiTenantActivity activity) {
        // Idles the main looper first, so the dialog fragment has been committed and shown before
        // it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("password")).getDialog();
    }

    @Test
    public void chooseATenantFromTheList() {
        MultiTenantActivity activity = Robolectric.buildActivity(MultiTenantActivity.class).setup().get();
        AlertDialog dialog = passwordDialog(activity);
        EditText password = dialog.findViewById(R.id.password);

        // a wrong key: the stand-in refuses it and the field comes back
        password.setText("wrong-key");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Invalid API key".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the positive button is enabled again, so the key can be sent once
        // more.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // the keyboard's done action sends the key (no key event comes with it)
        password.setText("tenants-api-key-7788");
        // onEditorAction is called directly with IME_ACTION_DONE, the path a soft keyboard takes.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        NiceSpinner spinner = activity.findViewById(R.id.tenant_spinner);
        // The wait needs both the dialog gone and the spinner showing a name, which shows the list
        // was loaded with the new key.
        waitUntil(() -> !dialog.isShowing() && spinner.getText().length() > 0);

        spinner.performClick();
        // Clicking the spinner opens its list, which the test reads as the latest AlertDialog.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = list.getListView().getAdapter();
        // The backend's list for this key holds five tenants.
        assertEquals(5, items.getCount());
        // Items are matched by their display name rather than by position. Choosing Guest Co is
        // expected to store the id guestco.
        for (int i = 0; i < items.getCount(); i++) {
            if ("Guest Co".equals(items.getItem(i).toString())) {
                shadowOf(list).clickOnItem(i);
            }
        }

        PreferenceHelper prefs = PreferenceHelper.getInstance(activity);
        assertEquals("guestco", prefs.getMultiTenantID());
        assertEquals("tenants-api-key-7788", prefs.getMultiTenantPassword());
        // getNextStartedActivity takes the LoginActivity start; the picker then finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishes() {
        MultiTenantActivity activity = Robolectric.buildActivity(MultiTenantActivity.class).setup().get();
        passwordDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());

        // a result without its tenant list finishes too
        MultiTenantActivity other = Robolectric.buildActivity(MultiTenantActivity.class).setup().get();
        // onDialogResult with RESULT_OK but null data carries no tenant list, and the activity
        // finishes instead of showing the picker.
        other.onDialogResult(1, Activity.RESULT_OK, null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void withAStoredKeyAndNoAnswerTheKeyIsAskedForAgain() {
        // A key already in preferences is tried first. With the backend stopped, that attempt
        // fails and the password dialog is opened.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setMultiTenantPassword("tenants-api-key-7788");
        backend.stop();
        MultiTenantActivity activity = Robolectric.buildActivity(MultiTenantActivity.class).setup().get();
        // The dialog appears only after the failed attempt, so its fragment is waited for rather
        // than read at once.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("password") != null);
        assertTrue(passwordDialog(activity).isShowing());
    }
}
