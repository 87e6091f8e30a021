/*
 * Renders one external link as a generic component row: a globe icon in the primary color, the
 * link's name and, unless configured off, its URL. The link arrives through the arguments bundle
 * set by newInstance and is read in onCreate before onCreateView uses it.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class LinkFragment extends BaseFragment {
    private static final String ARG_LINK = "LinkFragment.Link";

    private Link mLink;

    public static LinkFragment newInstance(Link link) {
        LinkFragment fragment = new LinkFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    public LinkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLink = (Link) getArguments().getSerializable(ARG_LINK);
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

        // The icon view draws icon-font glyphs from text, so the icon is given as a bracketed key
        // string rather than a drawable.
        icon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_globe.key()));
        icon.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        nameTextView.setText(mLink.name);

        // A click handler is attached only when a URL exists; with a null or empty URL the row is
        // not clickable and no event is recorded.
        if (!TextUtils.isEmpty(mLink.fields.url)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLink.recordActionEvent(mAnalytics, mPrefs);
                    handleLink(mLink.fields.url);
                }
            });
        }

        // When this boolean resource is true the detail line is removed from layout; otherwise it
        // shows the raw URL.
        if (getResources().getBoolean(R.bool.hide_component_details)) {
            data.setVisibility(View.GONE);
        } else {
            data.setVisibility(View.VISIBLE);
            data.setText(mLink.fields.url);
        }

        return view;
    }
}
