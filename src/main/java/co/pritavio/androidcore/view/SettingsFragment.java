/*
 * Builds the settings screen from the prefs XML, then removes or hides entries depending on guest
 * mode, base app, plan type and whether about text exists. Taps are dispatched by preference key,
 * except for the ringtone entry. That entry opens the system ringtone picker, and its result comes
 * back through onActivityResult, is saved in the preferences and refreshes the summary. On resume
 * the fragment reports itself to the host with no page, labelled with the settings menu name, and
 * sets that name as the action bar title.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.tenant.PublicConfig;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "co.pritavio.androidcore.view.SettingsFragment";

    private PreferenceHelper mPrefs;
    private OnPageSelectedListener mPageListener;

    private Preference mRingtonePreference;


    /**
     * Identifies the ringtone picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;

    /**
     * Public no-arg constructor needed for the framework to recreate the fragment.
     */
    public SettingsFragment() {}

    public static SettingsFragment newInstance(){
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener or this cast throws.
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because PreferenceFragmentCompat calls
        // onCreatePreferences from there, and that method reads mPrefs.
        mPrefs = PreferenceHelper.getInstance(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings is not a content page, so no page object is passed, only its label.
        mPageListener.onPageResumed(null, getString(R.string.menu_settings) );

        // Set title
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setTitle(getString(R.string.menu_settings));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every preference is loaded first; the steps below only remove or hide entries from this
        // full set.
        addPreferencesFromResource(R.xml.prefs);

        // Set username
        if( !mPrefs.isGuestMode() && !mPrefs.isBaseApp() ) {
            setUsernameSummary();
        } else {
            // Guest user or base app, hide the user settings
            getPreferenceScreen().removePreference(findPreference(getString(R.string.settings_user_category)));
        }

        // Change tenant is shown only for the base or group plan types; plan_type must be non-null
        // for these comparisons.
        if( mPrefs.getConfig().application.plan_type.equals(PublicConfig.PLAN_TYPE_BASE) ||
                mPrefs.getConfig().application.plan_type.equals(PublicConfig.PLAN_TYPE_GROUP) ) {
            findPreference(getString(R.string.settings_change_tenant_key)).setVisible(true);
        } else {
            findPreference(getString(R.string.settings_change_tenant_key)).setVisible(false);
        }

        // Only a guest in a non-base app loses the communication category. In that case
        // mRingtonePreference stays null, so no tap matches it and no ringtone summary is set.
        if( mPrefs.isGuestMode() && !mPrefs.isBaseApp() ) {
            // Guest user, do not show notification settings
            getPreferenceScreen().removePreference(findPreference(getString(R.string.settings_communication_category)));
        } else {
            mRingtonePreference = findPreference(getString(R.string.settings_ringtone_key));
            setRingtoneSummary();
        }

        // Set version
        setVersionSummary();

        // show/hide about settings
        if( !TextUtils.isEmpty(mPrefs.getApplication().about) ) {
            findPreference(getString(R.string.settings_about_key)).setVisible(true);
        } else {
            findPreference(getString(R.string.settings_about_key)).setVisible(false);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // The ringtone entry is matched by object, the rest by key. Handled taps return true to
        // consume the click.
        if( preference.equals(mRingtonePreference)) {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            // The picker lists notification sounds and offers both a default and a silent choice.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            // The stored value has three states. Null means nothing chosen yet, so the default
            // sound is preselected. An empty string means silent, so a null existing URI
            // preselects silent. Anything else is parsed as the chosen ringtone.
            Uri ringtoneUri = mPrefs.getRingtoneUri();
            String existingUri = ringtoneUri == null ? null : ringtoneUri.toString();

            if( existingUri != null ) {
                if (existingUri.length()==0) {
                    // Silent
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
                } else {
                    // Custom ringtone
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
                }
            } else {
                // No ringtone has been selected, set to the default
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            startActivityForResult(i, REQUEST_CODE_RINGTONE);
        } else if( preference.getKey().equals(getString(R.string.settings_about_key))) {
            mPageListener.onPageSelected( mPrefs.getAboutPage() );
        } else if( preference.getKey().equals(getString(R.string.settings_privacy_key))) {
            LinkHelper.openLink( getActivity(), mPrefs.getPrivacyUri() );
        } else if( preference.getKey().equals(getString(R.string.settings_terms_key))) {
            LinkHelper.openLink( getActivity(), mPrefs.getTermsUri() );
        } else if( preference.getKey().equals(getString(R.string.settings_acknowledgements_key) )) {
            showLicensesDialog();
        } else if( preference.getKey().equals(getString(R.string.settings_change_password_key) )) {
            showChangePasswordDialog();
        } else if( preference.getKey().equals(getString(R.string.settings_logout_key) )) {
            Utils.logout(getActivity());
        } else if( preference.getKey().equals(getString(R.string.settings_change_tenant_key) )) {
            mPrefs.changeTenant(getActivity());
        } else {
            // Keys not handled here go to the default handling, and its return value is passed on.
            return super.onPreferenceTreeClick(preference);
        }

        return true;
    }


    private void showChangePasswordDialog() {
        DialogFragment changePassword =  new ChangePasswordDialog();
        // The tag names the dialog's entry in the fragment manager.
        changePassword.show(getFragmentManager(), "change_password");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the picker is dismissed without a choice, which falls through to super
        // and leaves the stored ringtone unchanged. A silent choice returns a null picked URI,
        // which is passed to the preferences as is.
        if( requestCode == REQUEST_CODE_RINGTONE && data != null ) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            mPrefs.setRingtoneUri(ringtone);
            setRingtoneSummary();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setRingtoneSummary() {
        Uri ringtone = mPrefs.getRingtoneUri();

        // A null or empty stored URI is shown as silent; otherwise the ringtone's title is looked
        // up and shown.
        if( ringtone != null && !TextUtils.isEmpty(ringtone.toString()) ) {
            Ringtone r = RingtoneManager.getRingtone(getActivity(), ringtone);
            mRingtonePreference.setSummary(r.getTitle(getActivity()));
        } else {
            mRingtonePreference.setSummary(R.string.settings_ringtone_silent_desc);
        }
    }

    private void setVersionSummary() {
        Preference versionPreference = findPreference(getString(R.string.settings_version_key));

        try {
            // Reads versionName of this app's own package; if lookup fails the error is only
            // logged and the summary keeps its XML value.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            versionPreference.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    private void setUsernameSummary() {
        Preference usernamePreference = findPreference(getString(R.string.settings_username_key));
        // Called only when the user category was kept, so that preference exists and a user is
        // stored.
        usernamePreference.setSummary(mPrefs.getUser().username);
    }

    /**
     * Lists a fixed set of bundled libraries with their licenses. setIncludeOwnLicense also adds
     * the licenses dialog library's own notice.
     */
    public void showLicensesDialog() {
        ApacheSoftwareLicense20 apacheLicense = new ApacheSoftwareLicense20();
        MITLicense mitLicense = new MITLicense();

        final Notices notices = new Notices();
        notices.addNotice(new Notice("Android Support Libraries", "https://source.android.com/", "Copyright (C) 2014 The Android Open Source Project", apacheLicense));
        notices.addNotice(new Notice("Picasso", "http://square.github.io/", "Copyright 2013 Square, Inc.", apacheLicense));
        notices.addNotice(new Notice("Retrofit", "http://square.github.io/", "Copyright 2013 Square, Inc.", apacheLicense));
        notices.addNotice(new Notice("gson", "https://developers.google.com/", "Copyright 2008 Google Inc.", apacheLicense));
        notices.addNotice(new Notice("android-iconify", "http://joanzapata.com/", "Copyright 2015 Joan Zapata", apacheLicense));
        notices.addNotice(new Notice("FloatingActionButton", "", "Copyright 2015 Dmytro Tarianyk", apacheLicense));
        notices.addNotice(new Notice("TextDrawable", "", "Copyright (c) 2014 Amulya Khare", mitLicense));
        notices.addNotice(new Notice("RoundedImageView", "", "Copyright (c) 2017, Vincent Mi", apacheLicense));
        notices.addNotice(new Notice("CarouselView", "", "Copyright 2016 Sayyam.", apacheLicense));
        notices.addNotice(new Notice("MarkdownView", "http://fer.as/", "Copyright 2011 Feras Alnatsheh", apacheLicense));
        notices.addNotice(new Notice("Seismic", "http://square.github.io/", "Copyright 2012 Square, Inc.", apacheLicense));
        notices.addNotice(new Notice("MaterialDrawer", "http://mikepenz.com", "Copyright 2016 Mike Penz", apacheLicense));
        notices.addNotice(new Notice("commons-codec", "http://www.apache.org", "Copyright 2016 The Apache Software Foundation", apacheLicense));
        notices.addNotice(new Notice("PinView", "https://chaosleong.github.io/", "Copyright 2017 Chaos Leong", apacheLicense));
        notices.addNotice(new Notice("AndroidDeviceNames", "https://jaredrummler.com", "Copyright (C) 2015 Jared Rummler", apacheLicense));
        notices.addNotice(new Notice("Markwon", "https://noties.io/ ", "Copyright 2019 Dimitry Ivanov (legal@noties.io)", apacheLicense));

        new LicensesDialog.Builder(getActivity())
                .setTitle(R.string.open_source_libraries_title)
                .setNotices(notices)
                .setIncludeOwnLicense(true)
                .build()
                .show();
    }

}
