/*
 * Keeps an empty view's visibility in step with the list's adapter. One observer is registered on
 * whichever adapter is current. Every change it hears, and every call to setAdapter or
 * setEmptyView, runs checkIfEmpty. Only the empty view's visibility changes; the RecyclerView
 * itself is never hidden.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows a separate empty view while its adapter has no items. The empty view is
 * checked again whenever the adapter reports a change, so it follows adds, removals and reloads.
 */
public class EmptyViewRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Whole changes, inserts and removals are observed; changes to items in place and moves leave
     * the count the same, so they need no check.
     */
    private final AdapterDataObserver mEmptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyViewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves with the adapter, so a replaced adapter no longer toggles the view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mEmptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mEmptyObserver);
        }

        // Checked right away, because a new adapter may already be empty or full without sending
        // any notification.
        checkIfEmpty();
    }

    /**
     * The view is shown while the adapter is missing or empty, and hidden otherwise.
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (mEmptyView != null) {
            // An adapter with 0 items shows the view; after notifyItemRangeInserted(0, 3) the
            // count is 3 and the view goes GONE.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
