package co.pritavio.androidcore.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.DateHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.MyFirebaseMessagingService;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.InboxMessage;
import co.pritavio.androidcore.model.InboxResponse;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.view.custom.MyDialog;
import co.pritavio.androidcore.view.custom.recyclerview.EmptyViewRecyclerView;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SimpleTouchCallback;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeDeleteItemDecoration;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lists the locally saved inbox messages and refreshes them from the server on pull-down or the
 * refresh item. Rows can be deleted by a left swipe, by long-press multi-select, or all at once.
 * The host activity must implement OnPageSelectedListener.
 */
public class MessagesFragment extends BaseFragment {

    private static final String TAG = "co.pritavio.androidcore.view.MessagesFragment";

    // Request code for displaying confirmation prompt to clear messages.
    private static final int REQUEST_CODE_CLEAR = 1;

    // 1 minute
    private static final int TIME_UPDATE_INTERVAL = 1000 * 60;

    // Handler for relative time messages updates. Relative times like "5 minutes ago" are based on
    // the message's saved timestamp, so they change over time and are refreshed periodically.
    //
    // This field is static so that all posted runnables can be removed through one handler.
    private static final Handler mTimeUpdateHandler = new Handler();

    /**
     * The saved messages here are the source the adapter dataset is reloaded from after every
     * server or broadcast update.
     */
    private PreferenceHelper mPrefs;
    private UserService mUserService;

    private EmptyViewRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private OnPageSelectedListener mPageListener;
    private MessagesAdapter mAdapter;

    /**
     * Non-null only while the contextual selection bar is shown. Taps and row highlighting depend
     * on it, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceHelper.getInstance(getActivity());
        mUserService = Utils.getUserService(getActivity());

        // Signify that this fragment has menu options to extend appbar
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement OnPageSelectedListener.
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_recycler_view_with_empty, container, false);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        TextView emptyIcon = v.findViewById(R.id.empty_icon);
        TextView emptyTitle = v.findViewById(R.id.empty_title);
        TextView emptyMessage = v.findViewById(R.id.empty_message);

        // Flag iconify symbol shown when the messages list is empty
        emptyIcon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_flag.key()));
        emptyIcon.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));

        // Empty list titles and messages
        emptyTitle.setText(R.string.empty_message_title);
        emptyTitle.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
        emptyMessage.setText(R.string.empty_message_message);

        mRecyclerView.setEmptyView(v.findViewById(R.id.empty_view));

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Add custom ItemDecoration to show swipe-left-to-delete hint.
        mRecyclerView.addItemDecoration(new SwipeDeleteItemDecoration(getActivity()));

        // Add ItemTouchHelper to allow swipe-to-delete between ViewHolders.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SimpleTouchCallback(getActivity(), mRecyclerView, 0, ItemTouchHelper.LEFT));
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mSwipeRefreshLayout.setEnabled(true);

        // Set swipe refresh spinner colors to the icon/text color.
        int[] colors = new int[]{ColorHelper.improvedTextColorContrast(getActivity()), ColorHelper.improvedTextColorContrast(getActivity())};
        // Both entries are the same color, so the spinner does not cycle through hues.
        mSwipeRefreshLayout.setColorSchemeColors(colors);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout shows the spinner itself here. Both getInbox callbacks turn it off
                // again.
                getInbox();
            }
        });

        // Set saved messages as dataset
        mAdapter = new MessagesAdapter(mPrefs.getMessages());
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No page is passed because the message list is not a page; only the title is set.
        mPageListener.onPageResumed(null, getString(R.string.menu_messages));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_messages);

        // Registered here and unregistered in onPause, so updates are received only while the list
        // is visible. The two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED));

        // Dismiss message notification bubble when viewing messages list.
        NotificationManagerCompat.from(getActivity()).cancel(MyFirebaseMessagingService.CAMPAIGN_MESSAGE_NOTIFICATION_ID);

        // Update messages now, may have changed while dismissed
        mAdapter.mDataset = mPrefs.getMessages();
        // Reloads from preferences, since messages may have arrived or been removed while the
        // fragment was paused.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.messages_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_all) {
            showClearDialog();
            return true;
        }

        if (item.getItemId() == R.id.refresh) {
            // Skipped while a refresh is running, so two inbox requests never overlap from this
            // item.
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.post(mSwipeRefreshTriggerRunnable);
                // setRefreshing(true) does not invoke the refresh listener, so the request is
                // started explicitly here.
                getInbox();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // Show confirmation prompt before clearing message inbox.
    private void showClearDialog() {
        MyDialog confirmClear = new MyDialog();

        Bundle bundle = new Bundle();
        bundle.putString(MyDialog.ARG_MESSAGE, getString(R.string.clear_messages_prompt));
        bundle.putString(MyDialog.ARG_YES_MESSAGE, getString(android.R.string.yes));
        bundle.putString(MyDialog.ARG_NO_MESSAGE, getString(android.R.string.cancel));
        confirmClear.setArguments(bundle);
        // The target fragment and REQUEST_CODE_CLEAR route the dialog's answer back to
        // onActivityResult below.
        confirmClear.setTargetFragment(this, REQUEST_CODE_CLEAR);

        confirmClear.show(getFragmentManager(), "clear_messages");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CLEAR) {
            // Only a confirmed answer clears; cancelling leaves every message in place.
            if (resultCode == Activity.RESULT_OK) {
                mAdapter.clear();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Messages have been seen, so clear the new messages flag
        mPrefs.setAreNewMessages(false);

        // Messages stop updating their time when the user is elsewhere to minimize overhead.
        mTimeUpdateHandler.removeCallbacksAndMessages(null);

        // Mirrors the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    // Get this user's inbox messages. On success, message inbox adapter datasets and
    // local preferences will be updated.
    private void getInbox() {
        // Both the success and failure paths stop the refresh spinner, whichever way the request
        // ends.
        mUserService.getInbox(mPrefs.getApiToken().getTokenForAuthorization(), mPrefs.getInboxHash(), 0, 0, Utils.toBcp47LanguageCode(Locale.getDefault())).enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body can be read only once. A read failure lands in the IOException
                    // handler below.
                    InboxResponse inboxResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), InboxResponse.class);
                    // If parsing yields null, the preferences stay untouched, but the list is
                    // still reloaded from them.
                    if(inboxResponse != null) {
                        ArrayList<InboxMessage> inboxMessages = inboxResponse.inbox_messages;

                        // A 'count' of 0 in the pagination object means the inbox is empty,
                        // so locally saved messages are cleared.
                        if (inboxResponse.pagination.count == 0) {
                            // A count of zero wipes everything saved, including messages never
                            // sent by this server.
                            mPrefs.clearMessages();
                        } else {
                            // Server InboxMessage objects have a different structure and should be
                            // converted to the local app Message class.
                            ArrayList<Message> messages = new ArrayList<>();
                            for (InboxMessage inboxMessage : inboxMessages) {
                                // Converted one by one, keeping the server's order.
                                messages.add(Message.fromInboxMessage(inboxMessage));
                            }

                            // Replaces the saved list as a whole rather than merging with it.
                            mPrefs.setMessages(messages);
                        }
                    }

                    // Update list after preference edit is committed, may have changed
                    mAdapter.mDataset = mPrefs.getMessages();
                    mAdapter.notifyDataSetChanged();
                } catch (IOException e) {
                    // On failure, the preferences and the list are left unchanged.
                    Log.e(TAG, e.getMessage());
                }

                // Runs after both a successful parse and an IOException, so the spinner never
                // stays on.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "inbox not updated: " + t.getMessage());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Posted from the refresh menu item to show the spinner for a refresh that was not started by
     * a pull.
     */
    private final Runnable mSwipeRefreshTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    };

    // Receives a broadcast when messages change during this fragment's lifespan so the
    // list can be updated.
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "MessageReceiver onReceive called");

            // Deletions made by this adapter broadcast with MessageRemoved set to true. This
            // adapter has already updated its dataset, so the reload is skipped. All other updates
            // reload from preferences.
            boolean messageWasRemoved = intent.getBooleanExtra(MyFirebaseMessagingService.EXTRA_REMOVED, false);
            if (!messageWasRemoved) {
                mAdapter.mDataset = mPrefs.getMessages();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Marks the message read on the server, for a tap in the list and for a message opened from
     * its notification. Failures are only logged; the message stays read locally.
     */
    static void setMessageReadServer(Activity activity, String messageId) {
        Utils.getUserService(activity).setMessageRead(PreferenceHelper.getInstance(activity).getApiToken().getTokenForAuthorization(), messageId, true).enqueue(new AuthCallback(activity) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success, our preferences and runtime dataset are already updated
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error updating message status on server: " + t.getMessage());
            }
        });
    }

    /**
     * Acts as its own click and removal listener. Deletions and read flags change the preferences
     * and mDataset first, then the server when this is not the base app.
     */
    public class MessagesAdapter extends SwipeToDeleteAdapter<Message, MessagesAdapter.ViewHolder> implements OnItemClickListener<Message>, SwipeToDeleteAdapter.OnItemRemovedListener<Message> {

        public MessagesAdapter(List<Message> dataset) {
            // Pass dataset to super
            super(dataset, R.string.message_deleted);
            setOnItemClickListener(this);
            setOnItemRemovedListener(this);
        }

        @Override
        public void onItemRemoved(final Message message) {
            // The local delete happens first so the row disappears at once. A server failure does
            // not restore it.
            deleteMessageLocal(message);

            // Only remove the message on the server when this is not the base app
            if (!mPrefs.isBaseApp()) {
                deleteMessageServer(message);
            }
        }

        // Clears all messages from local shared preferences and this fragment's adapter; additionally
        // clears them from the server when this is not the base app.
        private void clear() {
            deleteAllMessagesLocal();

            if (!mPrefs.isBaseApp()) {
                deleteAllMessagesServer();
            }
        }

        // Delete message locally and notify adapter.
        private void deleteMessageLocal(Message message) {
            // Preferences and the runtime list are both changed, since the dataset is a list read
            // from preferences and not the stored data itself.
            mPrefs.removeMessage(message);
            mDataset.remove(message);
            notifyDataSetChanged();

            // The MessageRemoved flag stops this fragment's own receiver from reloading the list.
            notifyOnMessageDelete();
        }

        private void deleteMessageServer(final Message message) {
            // Failures are only logged; the message stays deleted locally.
            mUserService.deleteMessage(mPrefs.getApiToken().getTokenForAuthorization(), message.id).enqueue(new AuthCallback(getActivity()) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Success, our preferences and runtime dataset are updated already
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                    Log.e(TAG, "error deleting message on server: " + t.getMessage());
                }
            });
        }

        // Clear all messages from local shared preferences
        private void deleteAllMessagesLocal() {
            // Saved messages are removed before the runtime list, matching the single-message
            // delete.
            mPrefs.clearMessages();
            mDataset.clear();

            // Other message lists are told about the change; this fragment's receiver ignores it
            // because of the MessageRemoved flag.
            notifyOnMessageDelete();
            notifyDataSetChanged();

            // Remove time update callbacks from UI thread queue so they don't keep trying to update
            // deleted messages. The next message that comes through the receiver will start up a new
            // runnable when it gets bound.
            mTimeUpdateHandler.removeCallbacksAndMessages(null);
        }

        // Clear all messages from server.
        private void deleteAllMessagesServer() {
            // Failures are only logged; the local list stays empty.
            mUserService.deleteAllMessages(mPrefs.getApiToken().getTokenForAuthorization()).enqueue(new AuthCallback(getActivity()) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Success, our preferences and runtime dataset are updated already.
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                    Log.e(TAG, "error deleting all messages on server: " + t.getMessage());
                }
            });
        }

        // When any message deletion occurs, the local runtime adapter dataset will be updated.
        // Send a broadcast detailing this change and any other objects (fragments, activities, etc.)
        // displaying a list of messages can update their UI.
        private void notifyOnMessageDelete() {
            // Any listener of ACTION_MESSAGES_UPDATED gets this, including this fragment's own
            // receiver.
            Intent intent = new Intent(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED);
            intent.putExtra(MyFirebaseMessagingService.EXTRA_REMOVED, true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        @Override
        public void onItemClick(final Message message, final int position) {
            // If in action/contextual mode, select or deselect the touched item
            if (mActionMode != null) {
                // In selection mode a tap only toggles selection. It does not open links or mark
                // the message read.
                selectItem(message, position);
                return;
            }

            Log.d(TAG, "Message opened: " + message.toString());

            // Send analytics push opened event
            mAnalytics.sendPushOpenedEvent(message);

            // A deep link wins over a web link. With neither, the tap only marks the message read.
            if (!TextUtils.isEmpty(message.deep_link)) {
                // Attempt to load the linked page.
                mProgressDialog.setMessage(getString(R.string.loading));
                // Dismissed in both callbacks below, whether or not the page is found.
                mProgressDialog.show();

                // Get page local or remote and notify listener
                mPrefs.getPageByIdAsync(message.deep_link, new OnPageRetrievedCallback() {
                    // A stored page is delivered at once and the fetched one after it: only the
                    // first answer is used.
                    private boolean mAnswered;

                    @Override
                    public void onPageRetrieved(Page page) {
                        if (mAnswered) {
                            return;
                        }
                        mAnswered = true;
                        mProgressDialog.dismiss();
                        // The message is passed along with the page, so the listener knows which
                        // message opened it.
                        mPageListener.onPageSelected(page, message);
                    }

                    @Override
                    public void onPageRetrieveFailed() {
                        if (mAnswered) {
                            return;
                        }
                        mAnswered = true;
                        mProgressDialog.dismiss();
                        Log.e(TAG, "unable to fetch remote page: " + message.deep_link);
                        Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
                    }
                });
            } else if (!TextUtils.isEmpty(message.web_link)) {
                handleLink(message.web_link);
            }

            // If not already read, mark as read
            if (!message.read) {
                // Marked read even when opening the link fails.
                setMessageReadLocal(message, position);

                // Only update the message on the server when this is not the base app
                if (!mPrefs.isBaseApp()) {
                    setMessageReadServer(getActivity(), message.id);
                }
            }
        }

        // Set the message as read locally and update the dataset.
        private void setMessageReadLocal(Message message, int adapterPosition) {
            // position must index mDataset. Both the saved flag and the runtime item are updated
            // so a reload keeps the row read.
            mPrefs.setMessageRead(message.id);
            mDataset.get(adapterPosition).read = true;
            // Rebinds only this row so its bold title and time switch to normal.
            notifyItemChanged(adapterPosition);
        }

        @Override
        public void onLongItemClick(Message item, int position) {
            // Start the contextual action bar unless it is already active
            if (mActionMode != null) {
                // A second long-press while selecting is ignored; taps toggle selection instead.
                return;
            }

            // Starting the mode calls onCreateActionMode. The pressed row becomes the first
            // selection.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            item.selected = true;
            notifyItemChanged(position);
            // Exactly one message is selected at this point, hence the fixed title.
            mActionMode.setTitle("1 message");
        }

        private void selectItem(Message message, int position) {
            // Toggled first, then the whole dataset is recounted rather than keeping a running
            // counter.
            message.selected = !message.selected;

            // Get new selected message count
            int selectedCount = 0;
            for (Message loopMessage : mAdapter.mDataset) {
                if (loopMessage.selected) {
                    selectedCount++;
                }
            }

            // End mode if we were deselecting the last message
            if (selectedCount == 0) {
                // Finishing calls onDestroyActionMode, which clears every flag and sets
                // mActionMode to null.
                mActionMode.finish();
            } else {
                // For example, 1 gives "1 message" and 3 gives "3 messages".
                mActionMode.setTitle(String.format("%d message%s", selectedCount, selectedCount == 1 ? "" : "s"));
            }

            notifyItemChanged(position);
        }

        // Delete all selected messages
        private void deleteSelected() {
            // The iterator removes items while looping, avoiding ConcurrentModificationException.
            // onItemRemoved then updates preferences, the server and the broadcast for each
            // message.
            ListIterator<Message> messageIterator = mDataset.listIterator();
            while (messageIterator.hasNext()) {
                Message message = messageIterator.next();
                if (message.selected) {
                    messageIterator.remove();
                    onItemRemoved(message);
                }
            }
        }

        /**
         * Holds one message row. mMessage is reassigned on every bind.
         */
        public class ViewHolder extends SwipeToDeleteAdapter<Message, MessagesAdapter.ViewHolder>.ViewHolder {

            public Message mMessage;

            public TextView mTitleView;
            public TextView mMessageView;
            public TextView mPartnerNameView;
            public ImageView mPartnerIconView;
            public IconTextView mLinkIconView;
            public TextView mTimeView;
            public CardView mCardView;

            /**
             * Reads mMessage at run time, so after a rebind it shows the new message's age. It
             * reposts itself on the shared static handler until that handler's callbacks are
             * removed in onPause or by clear all.
             */
            private final Runnable mTimeUpdater;

            public ViewHolder(final View itemView) {
                super(itemView);

                mTitleView = itemView.findViewById(R.id.title);
                mMessageView = itemView.findViewById(R.id.message);
                mPartnerNameView = itemView.findViewById(R.id.partner_name);
                mPartnerIconView = itemView.findViewById(R.id.partner_icon);
                mLinkIconView = itemView.findViewById(R.id.link_icon);
                mTimeView = itemView.findViewById(R.id.time);
                // The root of item_messages must be a CardView, or this cast throws.
                mCardView = (CardView) itemView;

                mLinkIconView.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
                mLinkIconView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_link.key()));

                mTimeView.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
                mTimeUpdater = new Runnable() {
                    @Override
                    public void run() {
                        String timeString = DateHelper.getTimeAgo(getActivity(), mMessage.date);
                        mTimeView.setText(timeString);

                        // Schedules the next refresh 60000 ms later.
                        mTimeUpdateHandler.postDelayed(mTimeUpdater, TIME_UPDATE_INTERVAL);
                    }
                };
            }

            /**
             * Runs the update immediately, and the runnable then schedules the following ones.
             */
            public void startTimeUpdater() {
                // Start the time updating runnable
                mTimeUpdater.run();
            }
        }

        @Override
        public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messages, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.mMessage = mDataset.get(position);

            // Reset background to white
            holder.mCardView.setCardBackgroundColor(Color.WHITE);

            // Every field is set on each bind because holders are recycled and may still show a
            // previous message.
            holder.mTitleView.setText(holder.mMessage.title);
            holder.mMessageView.setText(holder.mMessage.message);
            // An empty title hides the view entirely so it takes no space.
            if (TextUtils.isEmpty(holder.mMessage.title)) {
                holder.mTitleView.setVisibility(View.GONE);
            } else {
                holder.mTitleView.setVisibility(View.VISIBLE);
            }

            holder.mLinkIconView.setVisibility(holder.mMessage.containsLink() ? View.VISIBLE : View.GONE);

            // Set bold font on unread messages
            if (holder.mMessage.read) {
                // Bold marks unread messages; normal is set explicitly to undo bold from a
                // recycled row.
                holder.mTimeView.setTypeface(null, Typeface.NORMAL);
                holder.mTitleView.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.mTimeView.setTypeface(null, Typeface.BOLD);
                holder.mTitleView.setTypeface(null, Typeface.BOLD);
            }

            // A logo wins over a name. With neither, both views are hidden. Each branch sets both
            // visibilities because holders are recycled.
            if (!TextUtils.isEmpty(holder.mMessage.partner_logo_url)) {
                holder.mPartnerNameView.setVisibility(View.GONE);
                holder.mPartnerIconView.setVisibility(View.VISIBLE);
                // The spinner drawable shows until the logo finishes loading.
                Picasso.with(getActivity()).load(holder.mMessage.partner_logo_url)
                        .placeholder(R.drawable.spinning_progress)
                        .into(holder.mPartnerIconView);
            } else if (!TextUtils.isEmpty(holder.mMessage.partner_name)) {
                holder.mPartnerIconView.setVisibility(View.GONE);
                holder.mPartnerNameView.setVisibility(View.VISIBLE);
                holder.mPartnerNameView.setText(holder.mMessage.partner_name);
            } else {
                holder.mPartnerIconView.setVisibility(View.GONE);
                holder.mPartnerNameView.setVisibility(View.GONE);
            }

            // Display the relative time now and keep updating it every
            // TIME_UPDATE_INTERVAL milliseconds.
            holder.startTimeUpdater();

            // During contextual/action mode, highlight selected
            if (mActionMode != null) {
                // The background was already reset to white above, so only selected rows need the
                // gray.
                if (holder.mMessage.selected) {
                    holder.mCardView.setCardBackgroundColor(Color.LTGRAY);
                } else {
                    holder.mCardView.setCardBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Callbacks for the selection bar started by a long-press.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.messages_menu_contextual, menu);
            // Returning true lets the mode start.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so nothing is updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                // Delete selected messages
                mAdapter.deleteSelected();
                // Finishing calls onDestroyActionMode, which clears the remaining selection flags.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Set to null before rebinding so onBindViewHolder stops highlighting rows.
            mActionMode = null;
            for (Message message : mAdapter.mDataset) {
                message.selected = false;
            }

            mAdapter.notifyDataSetChanged();
        }
    };
}
