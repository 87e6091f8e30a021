/*
 * Shows an email component as a tappable row and, on tap, hands a message to an email app through
 * a send-to intent. newInstance puts the component into the fragment arguments, onCreate reads it
 * back, and onCreateView builds the row and its click handler. A tap records an action event. It
 * then either sends at once with the component's own subject and body or, when the component is
 * flagged for support, first asks the user to pick an issue in a dialog and sends a prefilled
 * support report.
 */
package co.pritavio.androidcore.view.component;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.Email;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.BaseFragment;

import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * A fragment that displays an {@link Email} component.
 */
public class EmailFragment extends BaseFragment {

    private final static String TAG = EmailFragment.class.getName();

    /**
     * Bundle key under which newInstance stores the component and onCreate reads it back.
     */
    private static final String ARG_EMAIL = "EmailFragment.Email";

    private Email mEmail;

    public EmailFragment() {}

    /**
     * Stores the component as a serializable argument, so it comes back with the arguments when
     * the system recreates the fragment, which a constructor parameter would not.
     */
    public static EmailFragment newInstance(Email email) {
        EmailFragment fragment = new EmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mEmail stays null and onCreateView fails on its first use of it, so
        // the fragment must be built through newInstance.
        if (getArguments() != null) {
            mEmail = (Email) getArguments().getSerializable(ARG_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_generic, container, false);
        final IconTextView imageView = view.findViewById(R.id.image);
        final TextView nameView = view.findViewById(R.id.name);
        final TextView dataView = view.findViewById(R.id.data);

        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_envelope.key()));
        imageView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        nameView.setText(mEmail.name);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmail.recordActionEvent(mAnalytics, mPrefs);
                // Support emails go through the issue picker. Any other email opens the mail app
                // directly, with a null issue meaning the component's own subject and body.
                if (mEmail.fields.support) {
                    showAppSupportDialog();
                } else {
                    startEmailActivity(null);
                }
            }
        });

        // A resource flag lets a build hide the address line entirely; otherwise the row shows the
        // recipient address.
        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            dataView.setText(mEmail.fields.email);
        }

        return view;
    }

    /**
     * Builds a dialog with an issue dropdown. Send passes the chosen item's text to
     * startEmailActivity; Cancel shows a snackbar and dismisses.
     */
    private void showAppSupportDialog() {
        final AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_spinner_dropdown)
                .create();
        // Back presses and outside taps cannot close it, so the user must choose Send or Cancel.
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_support_dropdown_title));
        ad.setMessage(getString(R.string.app_support_dropdown_message));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Spinner dropdown = ad.findViewById(R.id.spinnerdialog);
                startEmailActivity(dropdown.getSelectedItem().toString());
            }
        });
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.app_support_request_canceled, Snackbar.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        ad.show();

        // The spinner is looked up and filled only after show(), because the dialog's custom view
        // is not in place before then and the lookup would not find it.
        Spinner dropdown = ad.findViewById(R.id.spinnerdialog);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.app_support_dropdown_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
    }

    /**
     * Builds the mail intent. A null issue means a plain email; a non-null issue means a support
     * report whose subject is the configured application name followed by " App Support".
     */
    private void startEmailActivity(String issue) {
        // A send-to action with a bare mailto URI offers only apps that handle email addresses.
        // The recipient goes into EXTRA_EMAIL as a one-element array.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mEmail.fields.email });
        if (issue == null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mEmail.fields.subject);
            intent.putExtra(Intent.EXTRA_TEXT, mEmail.fields.body);
        } else {
            String employer = PreferenceHelper.getInstance(getActivity()).getConfig().application.name;
            intent.putExtra(Intent.EXTRA_SUBJECT, employer + " App Support");
            String name;
            User user = mPrefs.getUser();
            try {
                // A user whose first name is Apple and last name is Demo is reported as [N/A]. A
                // null user or a null first name throws here and is reported as [Missing Field].
                if (user.first_name.equals("Apple") && user.last_name.equals("Demo")) {
                    name = "Full name: [N/A]";
                } else {
                    name = "Full name: " + user.first_name + " " + user.last_name;
                }
            } catch (Exception e) {
                name = "Full name: [Missing Field]";
            }
            String version;
            try {
                // If the package lookup fails, the error is logged and the App version line is
                // left blank instead of stopping the send.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                version = "";
            }
            // The body lists name, employer, OS release, app version and chosen issue, then a
            // separator and a placeholder for the user's own notes.
            intent.putExtra(Intent.EXTRA_TEXT, name + "\n" +
                    "Employer: " + PreferenceHelper.getInstance(getActivity()).getConfig().application.name + "\n" +
                    "OS: Android " + Build.VERSION.RELEASE + "\n" +
                    "App version: " + version + "\n" +
                    "Issue: " + issue + "\n" +
                    "\n" +
                    "- - -\n" +
                    "\n" +
                    "Additional information:" + "\n" +
                    "\n" +
                    "[Please type any additional information you would like to provide to the app support team here]"
            );
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the send-to intent, a short toast tells the user instead of
            // letting the exception escape.
            Toast.makeText(getContext(), R.string.unable_find_email_app, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }
}
