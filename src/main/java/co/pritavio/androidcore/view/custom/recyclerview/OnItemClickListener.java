/*
 * SwipeToDeleteAdapter calls these with the item taken from its list along with its position.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

/**
 * Taps on a list row. The position is the row's adapter position when it was tapped.
 */
public interface OnItemClickListener<T> {
    void onItemClick(T item, int position);
    void onLongItemClick(T item, int position);
}
