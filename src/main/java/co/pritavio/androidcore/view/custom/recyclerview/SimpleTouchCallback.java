/*
 * Turns a completed swipe into a removal. ItemTouchHelper calls onSwiped once a row has been
 * swiped off, and the callback forwards the row's adapter position to the adapter's remove. The
 * drag and swipe directions are passed unchanged to SimpleCallback.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for a RecyclerView whose adapter is a SwipeToDeleteAdapter: a row
 * swiped away is removed through the adapter. The hint behind a row being swiped is drawn by
 * SwipeDeleteItemDecoration.
 */
public class SimpleTouchCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * The adapter is read from this list at swipe time, so whichever adapter is current gets the
     * removal; it must be a SwipeToDeleteAdapter for the cast to succeed.
     */
    private final RecyclerView mRecyclerView;

    public SimpleTouchCallback(Context context, RecyclerView recyclerView, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        mRecyclerView = recyclerView;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Rows are not reordered.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // NO_POSITION means the row no longer has an adapter position, so nothing is removed for
        // it.
        if (position != RecyclerView.NO_POSITION) {
            ((SwipeToDeleteAdapter) mRecyclerView.getAdapter()).remove(position);
        }
    }
}
