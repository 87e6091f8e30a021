/*
 * Shows a link collection as a grid or list of tappable rows, each either an external link or a
 * link to another page of the app. newInstance stores the collection as a serializable argument,
 * onCreate reads it back, and onCreateView builds the RecyclerView, whose inner adapter reads the
 * collection field directly for counts, binding and clicks. The grid-or-list choice comes from
 * isGrid, both for the layout manager and for each row's layout, so the two stay matched. A tap
 * records an analytics event, then either hands the URL to handleLink or resolves a page id and
 * passes the page to the host activity.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.GridDividerItemDecoration;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

public class LinkCollectionFragment extends BaseFragment {
    private static final String ARG_LINK_COLLECTION = "LinkCollectionFragment.LinkCollection";

    private LinkCollection mLinkCollection;

    private OnPageSelectedListener mPageClickListener;

    private RecyclerView mRecyclerView;

    /**
     * Divider decoration currently on the grid, kept so a later layout rebuild can remove it
     * before adding another.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * Use this instead of the constructor: the collection travels in the arguments bundle, which
     * the framework restores when it recreates the fragment.
     */
    public static LinkCollectionFragment newInstance(LinkCollection linkColl) {
        LinkCollectionFragment fragment = new LinkCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK_COLLECTION, linkColl);
        fragment.setArguments(args);
        return fragment;
    }

    public LinkCollectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLinkCollection = (LinkCollection) getArguments().getSerializable(ARG_LINK_COLLECTION);
            // Default to a list when no presentation is set.
            if (mLinkCollection.fields.presentation == null) {
                mLinkCollection.fields.presentation = "list";
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // OnPageSelectedListener, so any activity hosting this fragment must implement it.
        mPageClickListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid depends on configuration: its column count comes from an integer resource
        // that can differ by orientation or screen size, so the grid is rebuilt with the new
        // value, while a list needs no change.
        if (mLinkCollection.isGrid()) {
            initializeGridLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.component_children_collection, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        LinkCollectionAdapter adapter = new LinkCollectionAdapter(new OnItemClickListener<Component>() {
            @Override
            public void onItemClick(Component c, int position) {
                c.recordActionEvent(mAnalytics, mPrefs);

                // The event above is recorded for every tapped component; keys other than "Link"
                // and "PageLink" then fall through with no navigation.
                switch (c.key) {
                    case "Link":
                        handleLink(((Link) c).fields.url);
                        break;
                    case "PageLink":
                        PageLink pageLink = (PageLink) c;
                        // The page is resolved by id at tap time and passed with the current page
                        // as the second argument.
                        Page page = mPrefs.getPageById(pageLink.fields.page_id);
                        mPageClickListener.onPageSelected(page, mPrefs.getCurrentPage());
                        break;
                }
            }

            @Override
            public void onLongItemClick(Component item, int position) {

            }
        });

        if (mLinkCollection.isGrid()) {
            initializeGridLayout();
        } else {
            initializeListLayout();
        }
        // The list does not take part in a parent's nested scrolling, so it moves with its
        // scrolling container.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    private void initializeGridLayout() {
        // The same span count drives the layout manager and the decoration, e.g. a resource value
        // of 3 gives three columns and a three-column decoration.
        int spanCount = getResources().getInteger(R.integer.children_collection_columns);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));

        // In the event of an orientation change, remove the old decoration
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }

        // A new decoration is built on each call because it takes the span count, which may have
        // changed; removing the previous one first keeps dividers from being drawn twice after a
        // rotation.
        mItemDecoration = new GridDividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                spanCount);
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    private void initializeListLayout() {
        // The list adds no decoration; it only removes a grid decoration left from an earlier
        // layout.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // In the event of an orientation change, remove the old decoration
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
    }

    /**
     * Non-static so it can read the fragment's collection and activity; it holds no copy of the
     * links, so count, binding and clicks all index the same list.
     */
    public class LinkCollectionAdapter
            extends RecyclerView.Adapter<LinkCollectionAdapter.ViewHolder> {

        private final OnItemClickListener<Component> mListener;

        public LinkCollectionAdapter(OnItemClickListener<Component> listener) {
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mLinkCollection.fields.links.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Component c = mLinkCollection.fields.links.get(position);
            holder.mNameView.setText(c.name);

            // Both link kinds carry color, glyph and glyph_image, so each case unpacks its own
            // fields and shares bindViewHolder; for other keys only the name is set.
            switch (c.key) {
                case "Link":
                    Link link = (Link) c;
                    bindViewHolder(holder, link.fields.color, link.fields.glyph, link.fields.glyph_image);
                    break;
                case "PageLink":
                    PageLink pageLink = (PageLink) c;
                    bindViewHolder(holder, pageLink.fields.color, pageLink.fields.glyph, pageLink.fields.glyph_image);
                    break;
            }
        }

        /**
         * Icon precedence: a glyph image beats a glyph name, which beats the default file icon.
         * The color is resolved once and applied as a tint filter on a loaded image, or built into
         * the icon drawable otherwise.
         */
        private void bindViewHolder(ViewHolder holder, String color, String glyph, Image glyphImage) {
            int hex = ColorHelper.getColor(getActivity(), color);
            if (glyphImage != null) {
                // Picasso loads asynchronously and shows a spinner until the image arrives; the
                // filter set just after tints both.
                Picasso.with(getActivity())
                        .load(glyphImage.fields.url)
                        .placeholder(R.drawable.spinning_progress)
                        .into(holder.mIconView);
                holder.mIconView.setColorFilter(hex);
            } else {
                // a recycled row may still wait for, and be tinted for, another link's image
                Picasso.with(getActivity()).cancelRequest(holder.mIconView);
                holder.mIconView.clearColorFilter();
                if (!TextUtils.isEmpty(glyph)) {
                    IconDrawable icon = new IconDrawable(getActivity(), glyph).color(hex);
                    holder.mIconView.setImageDrawable(icon);
                } else {
                    IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_file).color(hex);
                    holder.mIconView.setImageDrawable(icon);
                }
            }
        }

        @Override
        public LinkCollectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (mLinkCollection.isGrid()) {
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_children_collection_grid, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_children_collection_list, parent, false);
            }
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mIconView;
            public TextView mNameView;

            public ViewHolder(final View itemView) {
                super(itemView);
                mIconView = itemView.findViewById(R.id.glyph);
                mNameView = itemView.findViewById(R.id.name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured when the holder
                        // is created, so it follows the holder's current place after recycling.
                        int position = getAdapterPosition();
                        mListener.onItemClick(mLinkCollection.fields.links.get(position), position);
                    }
                });
            }
        }
    }
}
