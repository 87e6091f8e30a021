/*
 * Renders a link to another page of the app as a generic component row with a file icon and the
 * link's name; unlike the external link row, its detail line is always hidden. The page link comes
 * from the arguments bundle, and the host activity, cast in onAttach, receives the navigation when
 * the row is tapped.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class PageLinkFragment extends BaseFragment {
    private static final String ARG_PAGELINK = "PageLinkFragment.PageLink";

    private PageLink mPageLink;

    private OnPageSelectedListener mPageSelectedListener;

    public static PageLinkFragment newInstance(PageLink pageLink) {
        PageLinkFragment fragment = new PageLinkFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGELINK, pageLink);
        fragment.setArguments(args);
        return fragment;
    }

    public PageLinkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPageLink = (PageLink) getArguments().getSerializable(ARG_PAGELINK);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the hosting activity implements OnPageSelectedListener,
        // which the click handler relies on.
        mPageSelectedListener = (OnPageSelectedListener) context;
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

        icon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_file.key()));
        icon.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        nameTextView.setText(mPageLink.name);

        // Hidden regardless of the hide_component_details resource that the other rows check.
        data.setVisibility(View.GONE);

        // Without a page id the row stays unclickable. On a tap the event is recorded first, then
        // the id is resolved to a Page through mPrefs at that moment and handed to the host
        // together with the current page.
        if (!TextUtils.isEmpty(mPageLink.fields.page_id)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPageLink.recordActionEvent(mAnalytics, mPrefs);
                    Page page = mPrefs.getPageById(mPageLink.fields.page_id);
                    mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
                }
            });
        }

        return view;
    }
}
