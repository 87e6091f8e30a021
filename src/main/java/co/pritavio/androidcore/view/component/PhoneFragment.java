/*
 * Shows a phone number as a generic component row and places a call when it is tapped. A tap opens
 * a confirmation dialog whose answer returns through onActivityResult; a confirmation leads to a
 * CALL_PHONE permission check, then either a direct call or a permission request whose answer
 * chooses between a direct call and opening the dialer. The number is reduced to digits before it
 * becomes a tel: URI.
 */
package co.pritavio.androidcore.view.component;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.Phone;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class PhoneFragment extends BaseFragment {
    private static final String ARG_PHONE = "PhoneFragment.Phone";
    /**
     * Separate codes tell the permission callback apart from the dialog result; each handler acts
     * only on its own code.
     */
    private static final int REQUEST_CODE_PHONE_PERMISSION = 1;
    private static final int REQUEST_CODE_CALL = 2;

    private Phone mPhone;

    public static PhoneFragment newInstance(Phone phone) {
        PhoneFragment fragment = new PhoneFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    public PhoneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPhone = (Phone) getArguments().getSerializable(ARG_PHONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.component_generic, container, false);

        IconTextView icon = view.findViewById(R.id.image);
        TextView nameTextView = view.findViewById(R.id.name);
        TextView data = view.findViewById(R.id.data);

        icon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_phone.key()));
        icon.setTextColor(ContextCompat.getColor(getActivity(), R.color.iconPhone));

        nameTextView.setText(mPhone.name);

        // Every row is clickable; the tap only asks for confirmation and places no call by itself.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallDialog();
            }
        });

        if (getResources().getBoolean(R.bool.hide_component_details)) {
            data.setVisibility(View.GONE);
        } else {
            data.setVisibility(View.VISIBLE);
            data.setText(mPhone.fields.phone_number);
        }

        return view;
    }

    private void showCallDialog() {
        MyDialog d = new MyDialog();
        Bundle args = new Bundle();
        args.putString(MyDialog.ARG_MESSAGE, getString(R.string.phone_call_message, mPhone.fields.phone_number));
        args.putString(MyDialog.ARG_YES_MESSAGE, getString(R.string.phone_call_dialog_call));
        args.putString(MyDialog.ARG_NO_MESSAGE, getString(android.R.string.cancel));
        d.setArguments(args);
        // The dialog is tied to this fragment with REQUEST_CODE_CALL, the code onActivityResult
        // looks for.
        d.setTargetFragment(this, REQUEST_CODE_CALL);
        d.show(getFragmentManager(), "call");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a positive answer continues; cancelling or any other result does nothing.
        if (requestCode == REQUEST_CODE_CALL && resultCode == Activity.RESULT_OK) {
            initiateCallActivity();
        }
    }

    /**
     * force selects ACTION_CALL, which calls at once and needs CALL_PHONE; false uses ACTION_DIAL,
     * which only opens the dialer with the number filled in and needs no permission.
     */
    private void startCallActivity(boolean force) {
        Intent intent = new Intent(force ? Intent.ACTION_CALL : Intent.ACTION_DIAL);

        // Remove non-numerics
        intent.setData(Uri.parse("tel:" + mPhone.fields.phone_number.replaceAll("[^0-9]", "")));

        // After stripping, "(12) 345-678" becomes "tel:12345678", and a leading plus sign is
        // dropped too. If no app resolves the intent, nothing happens and no analytics event is
        // recorded.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            mPhone.recordActionEvent(mAnalytics, mPrefs);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "Unable to find phone app on device", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    private void initiateCallActivity() {
        // With the permission already granted the call starts directly; otherwise the system
        // prompt is shown and the flow resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_PHONE_PERMISSION);
        } else {
            startCallActivity(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE_PHONE_PERMISSION) {
            // One permission was requested, so a single granted entry means a direct call; a
            // denial, or an empty result when the prompt is interrupted, falls back to the dialer.
            startCallActivity(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
