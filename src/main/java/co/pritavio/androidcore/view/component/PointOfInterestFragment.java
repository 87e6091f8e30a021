/*
 * Shows one point-of-interest component as a row and opens it in a maps app. newInstance puts the
 * component in the arguments, and onCreate restores it to mPointOfInterest. onCreateView fills the
 * generic component layout with a map-marker glyph in the primary colour, the name, and a line
 * holding the address and description. The row's click listener records the action event before
 * startMapActivity builds a geo: URI, so the event is recorded even when no maps app is found.
 */
package co.pritavio.androidcore.view.component;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.PointOfInterest;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * A fragment that displays a {@link PointOfInterest} component: its name, address and
 * description. A tap records the action event and shows the place in a maps app.
 */
public class PointOfInterestFragment extends BaseFragment {

    /**
     * Bundle key shared by newInstance and onCreate; both must use the same string.
     */
    private static final String ARG_POINT_OF_INTEREST = "PointOfInterestFragment.PointOfInterest";

    /**
     * Filled in onCreate; onCreateView and the row's click listener both read it later.
     */
    private PointOfInterest mPointOfInterest;

    public PointOfInterestFragment() {}

    /**
     * The PointOfInterest travels in the arguments so it survives fragment recreation.
     */
    public static PointOfInterestFragment newInstance(PointOfInterest pointOfInterest) {
        PointOfInterestFragment fragment = new PointOfInterestFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_POINT_OF_INTEREST, pointOfInterest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPointOfInterest = (PointOfInterest) getArguments().getSerializable(ARG_POINT_OF_INTEREST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_generic, container, false);
        final IconTextView imageView = view.findViewById(R.id.image);
        final TextView nameView = view.findViewById(R.id.name);
        final TextView dataView = view.findViewById(R.id.data);

        // The icon view is an IconTextView, so the glyph is given as Iconify text built from the
        // fa-map-marker key rather than as a drawable.
        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_map_marker.key()));
        imageView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        nameView.setText(mPointOfInterest.name);

        // The address is the place itself, so it is shown whatever hide_component_details says;
        // the description follows on its own line when there is one.
        String data = mPointOfInterest.fields.address;
        // Example: address "100 Prairie Way" with description "Open daily" gives "100 Prairie
        // Way\nOpen daily"; a null or empty description leaves just the address.
        if (!TextUtils.isEmpty(mPointOfInterest.fields.description)) {
            data += "\n" + mPointOfInterest.fields.description;
        }
        // Set visible here, whatever visibility the layout gives this view.
        dataView.setVisibility(View.VISIBLE);
        dataView.setText(data);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPointOfInterest.recordActionEvent(mAnalytics, mPrefs);
                startMapActivity();
            }
        });

        return view;
    }

    /**
     * A pin at the location, labelled with the address, e.g.
     * "geo:40.8,-96.7?q=40.8,-96.7(100%20Prairie%20Way)".
     */
    private void startMapActivity() {
        String location = mPointOfInterest.fields.location.toString();
        // The coordinates appear twice: before the "?" they centre the map, and in q= they place
        // the pin. The parenthesised address is the pin's label, and it is URI-encoded so spaces
        // and symbols cannot break the query.
        Uri uri = Uri.parse("geo:" + location + "?q=" + location + "(" + Uri.encode(mPointOfInterest.fields.address) + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // ACTION_VIEW throws ActivityNotFoundException when no installed app handles geo: URIs;
        // catching it turns that case into a short toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Unable to find maps app on device", Toast.LENGTH_SHORT).show();
        }
    }
}
