/*
 * Lists the ID cards stored in CardDatabase for the current user. When there is no user or the app
 * is the base app, it lists the cards owned by "guest", the same owner id IDCardDetailsActivity
 * saves with. Tapping add opens IDCardDetailsActivity for a new card, and tapping a row opens it
 * for that card together with the row's position. The results come back in onActivityResult, which
 * appends a saved card or removes the deleted position from the adapter's list in memory, without
 * reloading the database. The host activity must implement OnPageSelectedListener.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.idcards.Card;
import co.pritavio.androidcore.model.idcards.CardDatabase;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.recyclerview.EmptyViewRecyclerView;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.IOException;
import java.util.List;

public class IDCardsFragment extends BaseFragment
{
    private final static String TAG = IDCardsFragment.class.getCanonicalName();

    /**
     * Extra keys shared with IDCardDetailsActivity, which reads the position from its launch
     * intent and writes both keys into its results.
     */
    public static final String EXTRA_CARD          = "IDCardsFragment.Card";
    public static final String EXTRA_CARD_POSITION = "IDCardsFragment.CardPosition";

    /**
     * Separate codes let onActivityResult tell a newly saved card from a deleted one.
     */
    private static final int REQUEST_CODE_CARD_ADD  = 1;
    private static final int REQUEST_CODE_CARD_VIEW = 2;

    private PreferenceHelper         mPrefs;
    private CardsAdapter             mAdapter;
    private OnPageSelectedListener   mPageListener;
    private EmptyViewRecyclerView    mRecyclerView;

    public static IDCardsFragment newInstance()
    {
        return new IDCardsFragment();
    }

    public IDCardsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceHelper.getInstance(getActivity());

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The cast throws ClassCastException if the hosting activity does not implement
        // OnPageSelectedListener.
        mPageListener = (OnPageSelectedListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_recycler_view_with_empty, container, false);

        // wire up the recycler view with values from DB
        mRecyclerView = view.findViewById(R.id.recycler_view);

        // config empty view
        TextView textIcon  = view.findViewById(R.id.empty_icon);
        TextView textTitle = view.findViewById(R.id.empty_title);
        TextView textMsg   = view.findViewById(R.id.empty_message);

        textIcon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_credit_card.key()));
        textIcon.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));

        textTitle.setText(R.string.empty_idcards_title);
        textTitle.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));

        textMsg.setText(R.string.empty_idcards_message);

        mRecyclerView.setEmptyView(view.findViewById(R.id.empty_view));

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // pull-to-refresh is not used here
        view.findViewById(R.id.swipe_refresh_layout).setEnabled(false);

        User user = mPrefs.getUser();
        // Same owner rule as IDCardDetailsActivity.saveCard, so the cards saved from this screen
        // match the query below.
        if(user == null || mPrefs.isBaseApp())
        {
            user = new User();
            user.id = "guest";
        }

        // The list is read once per view creation; later additions and deletions are applied to
        // the adapter's list directly in onActivityResult.
        List<Card> cards = CardDatabase.getDatabase(getActivity()).getAll(user.id);
        mAdapter = new CardsAdapter(cards);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.idcards_menu, menu);
        menu.findItem(R.id.add).setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_plus)
                .color(ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(getActivity())))
                .actionBarSize(getActivity()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.add)
        {
            // The new card comes back under REQUEST_CODE_CARD_ADD only if the user saved; Up or
            // back returns no result.
            startActivityForResult(IDCardDetailsActivity.newIntent(getActivity()), REQUEST_CODE_CARD_ADD);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.menu_idcards);

        // Tells the host which page is showing, passing only the title.
        mPageListener.onPageResumed(null, getString(R.string.menu_idcards));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CARD_ADD && resultCode == Activity.RESULT_OK)
        {
            // The card already carries the database id set by saveCard, so it can later be opened
            // and deleted like the loaded ones.
            Card card = data.getParcelableExtra(EXTRA_CARD);
            mAdapter.mDataset.add(card);
            mAdapter.notifyDataSetChanged();
        }
        else if (requestCode == REQUEST_CODE_CARD_VIEW && resultCode == Activity.RESULT_OK)
        {
            // The position is the one onItemClick put in the launch intent and
            // IDCardDetailsActivity sent back; it defaults to 0 if absent.
            int position = data.getIntExtra(EXTRA_CARD_POSITION, 0);
            mAdapter.mDataset.remove(position);
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Acts as its own click and removal listener; the string resource is passed on to
     * SwipeToDeleteAdapter.
     */
    public class CardsAdapter extends SwipeToDeleteAdapter<Card, CardsAdapter.ViewHolder>
        implements OnItemClickListener<Card>, SwipeToDeleteAdapter.OnItemRemovedListener<Card>
    {
        public CardsAdapter(List<Card> dataset)
        {
            super(dataset, R.string.favorite_deleted);

            setOnItemClickListener(this);
            setOnItemRemovedListener(this);
        }

        @Override
        public void onItemClick(Card card, int position)
        {
            // Opening with a card puts the details screen in read-only mode, where only deleting
            // is offered.
            Intent intent = IDCardDetailsActivity.newIntent(getActivity(), card);
            // passed back on delete so the right item is removed from the list
            intent.putExtra(EXTRA_CARD_POSITION, position);
            startActivityForResult(intent, REQUEST_CODE_CARD_VIEW);
        }

        @Override
        public void onLongItemClick(Card card, int position)
        {

        }

        @Override
        public void onBindViewHolder(final CardsAdapter.ViewHolder holder, int position)
        {
            Card card = mDataset.get(position);
            // Both photos are decoded again from their URIs each time a row is bound; a side that
            // fails to load gets a null bitmap and shows no image.
            holder.mCardView.setCardBackgroundColor(android.graphics.Color.WHITE);

            holder.mFront.setImageBitmap(getPhotoBitmap(Uri.parse(card.frontImageUri)));
            holder.mBack.setImageBitmap(getPhotoBitmap(Uri.parse(card.backImageUri)));
        }

        @Override
        public void onItemRemoved(Card card)
        {
        }

            @Override
        public CardsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_idcard, parent, false);

            return new CardsAdapter.ViewHolder(v);
        }

        /**
         * Returns null when the content resolver cannot read the URI, after logging its path.
         */
        private Bitmap getPhotoBitmap(Uri uri)
        {
            Bitmap bitmap = null;
            try
            {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            }
            catch (IOException e)
            {
                Log.e(TAG, String.format("unable to read bitmap from mediastore, %s", uri.getPath()));
            }

            return bitmap;
        }

        /**
         * The root view of item_idcard is cast to CardView, so that layout's root must be a
         * CardView.
         */
        public class ViewHolder extends SwipeToDeleteAdapter.ViewHolder
        {
            public ImageView mFront;
            public ImageView mBack;
            public CardView  mCardView;

            public ViewHolder(final View itemView)
            {
                super(itemView);

                mFront = itemView.findViewById(R.id.card_front);
                mBack = itemView.findViewById(R.id.card_back);
                mCardView = (CardView)itemView;
            }
        }
    }
}
