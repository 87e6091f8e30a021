/*
 * Drives the settings screen from the home drawer. openSettings builds HomeActivity from a home
 * intent, which comes from signIn or from enterAsGuest; enterAsGuest stores a tenant and returns
 * the intent the login screen starts. clickRow and hasText find and tap a row of any RecyclerView,
 * such as the drawer or the preference list, by the text it shows. pref looks preferences up by
 * their string-resource key. The tests check which entries a signed-in user, a guest and a
 * base-app user see, and what tapping each entry starts; the public helpers are reused by the
 * change-company tests.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SettingsFragmentTest extends AppTestBase {

    /** Starts the home screen the intent names and opens Settings from its drawer. */
    public static SettingsFragment openSettings(Intent homeIntent) {
        // The ringtone summary opens a MediaPlayer on the sound: let Robolectric's accept any.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // setup() takes the activity through create, start and resume, so its drawer exists before
        // a row is clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        clickRow(home.findViewById(R.id.material_drawer_recycler_view), home.getString(R.string.menu_settings));
        // The fragment switch after the drawer click is not immediate, so the test waits until the
        // container holds a SettingsFragment before returning it.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        return (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Signs in as the tenant's guest (or base app user) as the login screen does for that tenant. */
    public static Intent enterAsGuest(String tenant) {
        // The tenant is stored before the login screen is created, so the screen is built for that
        // tenant.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setMultiTenantId(tenant);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, false)).setup().get();
        // peek leaves the intent queued; the next line takes it off, so a later
        // getNextStartedActivity on this login screen sees only later starts.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Clicks the list's row that shows the text, scrolling to it first. */
    public static void clickRow(RecyclerView list, String text) {
        // Positions are tried in order, and the first row whose subtree shows the text is clicked,
        // so with duplicate texts the earliest one wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Scrolling only requests a layout. Measuring the list at its current size and laying
            // it out runs that pass now, so the row at position i can be attached before it is
            // looked up.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // holder is null when position i is still not attached after the layout, and that
            // position is skipped.
            if (holder != null && hasText(holder.itemView, text)) {
                holder.itemView.performClick();
                return;
            }
        }
        // Reached only when no position shows the text, so a missing or renamed row fails the test
        // with the text in the message.
        throw new AssertionError("no row shows " + text);
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares the CharSequence directly, so styled text matches by its
        // characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Putting the instanceof check in the loop condition makes a view that is not a group run
        // the loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Preference pref(SettingsFragment settings, int key) {
        // findPreference returns null when the key is not on the screen. The category test uses
        // this to tell a removed entry from a hidden one.
        return settings.findPreference(settings.getString(key));
    }

    @Test
    public void settingsOfASignedInUser() {
        SettingsFragment settings = openSettings(signIn("jsmith", "password1"));
        Activity home = settings.getActivity();
        PreferenceHelper prefs = PreferenceHelper.getInstance(home);

        assertEquals("jsmith", pref(settings, R.string.settings_username_key).getSummary());
        assertTrue(pref(settings, R.string.settings_change_tenant_key).isVisible());
        assertEquals("4.1.1", pref(settings, R.string.settings_version_key).getSummary());

        // the ringtone picker opens on the stored sound; its pick is stored and summarised
        clickRow(settings.getListView(), home.getString(R.string.settings_ringtone_title));
        // getNextStartedActivityForResult takes the picker's start off the queue, so the next
        // started activity read below is the privacy link.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Nothing has been picked yet, so the picker must open on the default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri chime = Uri.parse("file:///system/media/audio/notifications/Chime.ogg");
        // receiveResult hands the picked URI to the activity as if the picker had returned, and
        // the result must then be stored and summarised.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals(chime, prefs.getRingtoneUri());
        // The expected summary is the URI's last path segment: ".../notifications/Chime.ogg" gives
        // "Chime.ogg".
        assertEquals("Chime.ogg", pref(settings, R.string.settings_ringtone_key).getSummary().toString());

        // privacy and terms open the application's links
        clickRow(settings.getListView(), home.getString(R.string.settings_privacy_title));
        assertEquals(prefs.getPrivacyUri(), shadowOf(home).getNextStartedActivity().getData());
        clickRow(settings.getListView(), home.getString(R.string.settings_terms_title));
        assertEquals(prefs.getTermsUri(), shadowOf(home).getNextStartedActivity().getData());

        clickRow(settings.getListView(), home.getString(R.string.settings_acknowledgements_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The acknowledgements dialog is dismissed so it does not stay over the list for the next
        // click.
        ShadowDialog.getLatestDialog().dismiss();

        // the about entry opens the application's about page
        clickRow(settings.getListView(), home.getString(R.string.settings_about_title));
        // The about entry switches the container to a PageFragment; the current page must then be
        // the one the application names as its about page.
        waitUntil(() -> ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PageFragment);
        assertEquals(prefs.getApplication().about, prefs.getCurrentPage().id);
    }

    @Test
    public void categoriesFollowGuestModeAndPlanType() {
        // a guest of a custom plan: no account, notification or change-company entries
        SettingsFragment guest = openSettings(enterAsGuest("guestco"));
        // assertNull means these categories are removed from the screen entirely, while the
        // change-tenant entry stays in the screen but hidden.
        assertNull(pref(guest, R.string.settings_user_category));
        assertNull(pref(guest, R.string.settings_communication_category));
        assertFalse(pref(guest, R.string.settings_change_tenant_key).isVisible());

        // the base app: no account entries, but notifications and change company
        SettingsFragment base = openSettings(enterAsGuest("baseco"));
        assertNull(pref(base, R.string.settings_user_category));
        assertTrue(pref(base, R.string.settings_communication_category).isVisible());
        assertTrue(pref(base, R.string.settings_change_tenant_key).isVisible());
    }
}
