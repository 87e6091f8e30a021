/*
 * Shows the favorite pages stored in preferences as a swipe-to-delete list, with an empty-state
 * view when there are none. Tapping an item looks the page up again by id and passes it to the
 * host activity through OnPageSelectedListener. A left swipe removes an item; the removal callback
 * toggles the stored favorite and sends an unfavorite analytics event. The host must implement
 * OnPageSelectedListener and is also notified on each resume with the favorites title.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.custom.recyclerview.EmptyViewRecyclerView;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SimpleTouchCallback;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeDeleteItemDecoration;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

/**
 * The fragment that shows favorites
 */
public class FavoritesFragment extends BaseFragment {

    private static final String TAG = FavoritesFragment.class.getName();

    private EmptyViewRecyclerView mRecyclerView;
    /**
     * Declared here as well as in BaseFragment; code in this class reads this field, which
     * onCreate sets to the same helper.
     */
    private PreferenceHelper mPrefs;
    private OnPageSelectedListener mPageListener;
    private FavoritesAdapter mAdapter;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceHelper.getInstance(getActivity());
        // Enabling the options menu makes BaseFragment.onPrepareOptionsMenu hide the id card and
        // message items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnPageSelectedListener.
        mPageListener = (OnPageSelectedListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_recycler_view_with_empty, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        // setup empty view
        TextView emptyIcon = view.findViewById(R.id.empty_icon);
        TextView emptyTitle = view.findViewById(R.id.empty_title);
        TextView emptyMessage = view.findViewById(R.id.empty_message);

        emptyIcon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_heart.key()));
        emptyIcon.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
        emptyTitle.setText(R.string.empty_favorites_title);
        emptyTitle.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
        emptyMessage.setText(R.string.empty_favorites_message);
        mRecyclerView.setEmptyView(view.findViewById(R.id.empty_view));

        // setup recyclerview
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new SwipeDeleteItemDecoration(getActivity()));

        // enable swipe to delete
        ItemTouchHelper.Callback swipeCallback = new SimpleTouchCallback(getActivity(), mRecyclerView, 0, ItemTouchHelper.LEFT);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // disable swipeRefreshLayout
        view.findViewById(R.id.swipe_refresh_layout).setEnabled(false);

        // set the adapter
        mAdapter = new FavoritesAdapter(mPrefs.getFavorites());
        // The adapter gets the favorites list read once when the view is created; onResume does
        // not reload it.
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Assumes the host is an AppCompatActivity that has a support action bar; otherwise the
        // cast or setTitle fails.
        actionBar.setTitle(R.string.menu_favorites);

        // Reports the resume with no page and the favorites title as its label.
        mPageListener.onPageResumed(null, getString(R.string.menu_favorites));
    }

    /**
     * Adapter for the recyclerview
     */
    public class FavoritesAdapter extends SwipeToDeleteAdapter<Page, FavoritesAdapter.ViewHolder> implements OnItemClickListener<Page>, SwipeToDeleteAdapter.OnItemRemovedListener<Page> {

        public FavoritesAdapter(List<Page> dataset) {
            // The adapter acts as its own click and removal listener, and favorite_deleted is the
            // message resource handed to the base adapter.
            super(dataset, R.string.favorite_deleted);
            setOnItemClickListener(this);
            setOnItemRemovedListener(this);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorites, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {
            // mDataset is the list held by SwipeToDeleteAdapter, and position i indexes it
            // directly.
            Page page = mDataset.get(i);

            // Background, icon and name are all set on every bind because view holders are
            // recycled between items.
            holder.mCardView.setCardBackgroundColor(Color.WHITE);
            holder.mIconView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_file.key()));
            holder.mNameView.setText(page.name);
        }

        @Override
        public void onItemClick(Page page, int position) {
            // get the page, then activate it
            page = mPrefs.getPageById(page.id);
            // The listener receives the page looked up by id in preferences, not the entry held in
            // the favorites list.
            mPageListener.onPageSelected(page);
        }

        @Override
        public void onLongItemClick(Page item, int position) {
            // no long item click
        }

        @Override
        public void onItemRemoved(Page item) {
            // Swipe removal toggles the stored favorite, and mAnalytics, set up in BaseFragment,
            // records the UNFAVORITED event.
            mPrefs.toggleFavorite(item);
            mAnalytics.sendPageFavoritedEvent(item, AnalyticsHelper.FavoritedType.UNFAVORITED);
        }

        /**
         * Holds the views of a favorite item
         */
        public class ViewHolder extends SwipeToDeleteAdapter.ViewHolder {

            public CardView mCardView;
            public IconTextView mIconView;
            public TextView mNameView;

            public ViewHolder(final View itemView) {
                super(itemView);
                mIconView = itemView.findViewById(R.id.image);
                mNameView = itemView.findViewById(R.id.name);
                // The item layout's root view must be a CardView, or this cast throws.
                mCardView = (CardView)itemView;

                // The icon color is set once when the holder is created, since the primary color
                // is the same for every item.
                mIconView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
            }
        }
    }
}
