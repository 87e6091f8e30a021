/*
 * Shows child menu entries as a list or grid of icon-and-name rows and reports a tapped entry to
 * the host activity as a menu selection. onCreate picks the entries from mPrefs: the current
 * menu's children when away from the home page, otherwise the application's top-level structures.
 * It also restores the ChildrenCollection model and defaults its presentation to a list. onAttach
 * takes the host as the selection listener, onCreateView builds the RecyclerView with
 * ChildrenCollectionAdapter as a grid or list, and onConfigurationChanged rebuilds the grid. The
 * adapter reads mChildren directly, so the fragment and its rows share that list.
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
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.component.ChildrenCollection;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.GridDividerItemDecoration;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Collection of child menu items
 */
public class ChildrenCollectionFragment extends BaseFragment {

    private static final String ARG_CHILDREN_COLLECTION = "ChildrenCollectionFragment.ChildrenCollection";

    // children page section
    private ChildrenCollection mChildrenCollection;
    /**
     * Chosen once in onCreate; the adapter's item count, its binding and its click handling all
     * index into this list.
     */
    private List<Menu> mChildren;

    private RecyclerView mRecyclerView;
    /**
     * Kept so that the grid divider decoration can be removed before a new one is added, or when
     * the layout switches to a list.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * The host activity, cast in onAttach; it receives onMenuSelected with the tapped entry and
     * the current page.
     */
    private OnPageSelectedListener mPageClickListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChildrenCollectionFragment.
     */
    public static ChildrenCollectionFragment newInstance(ChildrenCollection coll) {
        ChildrenCollectionFragment fragment = new ChildrenCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHILDREN_COLLECTION, coll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a current menu and a current page other than the home page, that menu's children
        // are shown; otherwise the application's top-level structures are shown. When a current
        // menu exists, both getCurrentPage() and getHomePage() must return pages, because their
        // ids are read without null checks.
        if (mPrefs.getCurrentMenu() != null && !mPrefs.getCurrentPage().id.equals(mPrefs.getHomePage().id)) {
            if (mPrefs.getCurrentMenu() != null) {
                mChildren = mPrefs.getCurrentMenu().children;
            }
            else{
                mChildren = mPrefs.getApplication().structures;
            }
        }
        else
        {
            mChildren = mPrefs.getApplication().structures;
        }

        if (getArguments() != null) {
            mChildrenCollection = (ChildrenCollection) getArguments().getSerializable(ARG_CHILDREN_COLLECTION);

            // handle grid support - default is list
            if (mChildrenCollection.fields.presentation == null) {
                // A missing presentation becomes "list", so later isGrid() calls have a value to
                // use. The model object taken from the arguments is changed in place.
                mChildrenCollection.fields.presentation = "list";
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnPageSelectedListener.
        mPageClickListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This callback arrives only when the host activity handles the configuration change
        // itself instead of being recreated. A grid is then rebuilt, so the column count is read
        // from resources again, where it can differ by configuration; a list needs no change.
        super.onConfigurationChanged(newConfig);

        // update spans if using a grid
        if (mChildrenCollection.isGrid()) {
            initializeGridLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup the view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_children_collection, container, false);

        // recycler setup
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // A tap hands the Menu entry and the current page to the host; a long press does nothing.
        final ChildrenCollectionAdapter adapter = new ChildrenCollectionAdapter(new OnItemClickListener<Menu>() {
            @Override
            public void onItemClick(Menu item, int index) {
                // handle click
                mPageClickListener.onMenuSelected(item, mPrefs.getCurrentPage());
            }
            @Override
            public void onLongItemClick(Menu item, int index) {}
        });

        // Set the layout manager depending on the component fields
        if (mChildrenCollection.isGrid()) {
            initializeGridLayout();
        }
        else {
            initializeListLayout();
        }

        // disable nested scrolling
        mRecyclerView.setNestedScrollingEnabled(false);

        // set the adapter and layout
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Adapter/view holder for the recycler view
     */
    public class ChildrenCollectionAdapter extends RecyclerView.Adapter<ChildrenCollectionAdapter.ViewHolder> {

        private final OnItemClickListener<Menu> mListener;

        public ChildrenCollectionAdapter(OnItemClickListener<Menu> listener) {
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the list chosen in onCreate.
            return mChildren.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Menu item = mChildren.get(position);
            holder.mNameView.setText(item.name);

            // One color per entry tints whichever icon is shown: a loaded image through a color
            // filter, or an IconDrawable built in that color.
            final int color = ColorHelper.getColor(getActivity(), item.color);

            // handle glyph - image, string, and default placeholder; a recycled row may still wait
            // for, and be tinted for, another item's image
            Picasso.with(getActivity()).cancelRequest(holder.mIconView);
            holder.mIconView.clearColorFilter();
            // The icon comes from the image URL first, then from a non-empty glyph name, and
            // finally from the fa_file icon, so every row shows an icon.
            if (item.glyph_image != null) {
                Picasso.with(getActivity())
                        .load(item.glyph_image.fields.url)
                        .placeholder(R.drawable.spinning_progress)
                        .into(holder.mIconView);
                // The tint is a color filter on the view, so it also covers the placeholder while
                // the image loads.
                holder.mIconView.setColorFilter(color);
            }
            else if (!TextUtils.isEmpty(item.glyph)) {
                IconDrawable icon = new IconDrawable(getActivity(), item.glyph).color(color);
                holder.mIconView.setImageDrawable(icon);
            }
            else {
                IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_file).color(color);
                holder.mIconView.setImageDrawable(icon);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            // The row layout depends on isGrid() and not on viewType, so all rows of one adapter
            // share either the grid layout or the list layout.
            if (mChildrenCollection.isGrid()) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_children_collection_grid, parent, false);
            }
            else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_children_collection_list, parent, false);
            }

            return new ViewHolder(view);
        }

        /**
         * Holds the icon and name views, looked up once per row view, so binding does not search
         * the view hierarchy again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mIconView;
            public TextView mNameView;

            public ViewHolder(final View itemView) {
                super(itemView);

                mIconView = itemView.findViewById(R.id.glyph);
                mNameView = itemView.findViewById(R.id.name);

                // listener
                itemView.setOnClickListener(new View.OnClickListener() {
                    // The tap reads the holder's adapter position at tap time rather than a
                    // position captured during binding, so a recycled row reports the entry it
                    // shows now.
                    @Override
                    public void onClick(View v) {
                        // index
                        int index = getAdapterPosition();

                        // pass to listener
                        mListener.onItemClick(mChildren.get(index), index);
                    }
                });
            }
        }
    }

    /*------------------------------------------------------------------------------------------
     * Helper Methods
     *-----------------------------------------------------------------------------------------*/
    // grid setup
    private void initializeGridLayout() {
        // get number of columns
        int columnCount = getResources().getInteger(R.integer.children_collection_columns);

        // A new GridLayoutManager on each call applies the column count just read from resources,
        // which matters after a configuration change.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));

        // The previous divider decoration is removed before the new one is added; without this,
        // each rebuild would stack another set of dividers.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        // The decoration gets the same column count as the layout manager, and the same divider
        // drawable for both of its drawable arguments.
        mItemDecoration = new GridDividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple),
                columnCount);
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    // list setup
    private void initializeListLayout() {
        // Switching to a list also removes any grid dividers added earlier, so list rows are drawn
        // without them.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // remove decorator
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
    }
}
