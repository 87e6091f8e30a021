/*
 * Base adapter for lists whose rows can be swiped away and tapped. It holds the item list and
 * remembers the RecyclerView it is attached to. Its remove method takes the item out, notifies the
 * list, shows the removed message anchored on that RecyclerView, and passes the item to the
 * removal listener. The inner ViewHolder sends taps and long presses to the click listener,
 * looking up the item in mDataset at the moment of the tap.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Adapter whose rows can be removed by a swipe (see SimpleTouchCallback). A swiped row is taken
 * out of mDataset, a Snackbar with the removed message is shown, and the removal listener is told
 * about the item. Row taps go to the click listener with the item at the tapped position.
 */
public abstract class SwipeToDeleteAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The rows shown. Subclasses and their fragments may replace or change it, then notify.
     */
    public List<T> mDataset;

    /**
     * String resource shown in the Snackbar after each swipe removal.
     */
    @StringRes
    private final int mRemovedMessage;

    private OnItemClickListener<T> mOnItemClickListener;
    private OnItemRemovedListener<T> mOnItemRemovedListener;
    /**
     * Null while detached; remove then skips the Snackbar but still removes the item and calls the
     * listener.
     */
    private RecyclerView mRecyclerView;

    /**
     * Told about an item after a swipe has taken it out of mDataset.
     */
    public interface OnItemRemovedListener<T> {
        void onItemRemoved(T item);
    }

    public SwipeToDeleteAdapter(List<T> dataset, @StringRes int removedMessage) {
        // Stored as given, so the caller's list and mDataset are the same object; it must support
        // remove(int).
        mDataset = dataset;
        mRemovedMessage = removedMessage;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemRemovedListener(OnItemRemovedListener<T> listener) {
        mOnItemRemovedListener = listener;
    }

    @Override
    public int getItemCount() {
        // Must match mDataset, so any change made to the list outside remove needs a matching
        // notify call.
        return mDataset.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept as the Snackbar's anchor.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Removes the row at the position after a swipe: out of mDataset first, then the Snackbar,
     * then the listener.
     */
    public void remove(int position) {
        // List.remove(int) returns the removed element, which is kept for the listener; notifying
        // after the removal means getItemCount already reports the smaller size.
        T item = mDataset.remove(position);
        notifyItemRemoved(position);

        if (mRecyclerView != null) {
            // Snackbar.make uses the RecyclerView to find a parent to show in.
            Snackbar.make(mRecyclerView, mRemovedMessage, Snackbar.LENGTH_LONG).show();
        }

        if (mOnItemRemovedListener != null) {
            mOnItemRemovedListener.onItemRemoved(item);
        }
    }

    /**
     * Row holder that passes taps and long presses to the adapter's click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The listeners are set once per holder, not per bind, and they read mOnItemClickListener
         * at tap time, so a click listener set after the rows exist still works.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time; a row already being removed has none.
                    int position = getAdapterPosition();
                    if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        // Reads whatever item is at that position in mDataset now.
                        mOnItemClickListener.onItemClick(mDataset.get(position), position);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onLongItemClick(mDataset.get(position), position);
                        // True consumes the long press; false, when there is no listener or no
                        // position, lets the system treat it as unhandled.
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
