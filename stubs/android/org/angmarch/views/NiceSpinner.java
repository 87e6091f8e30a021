/*
 * Stand-in for angmarch's NiceSpinner (not the library's real code): a text view that shows the
 * selected item (the first one after attachDataSource) and, when clicked, lists all items in a
 * dialog; the item picked becomes the selection and is reported to the listener by its position in
 * the attached list.
 */
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends AppCompatTextView {

    private final List<Object> mItems = new ArrayList<>();
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Replaces the items, shown by their toString, and selects the first without reporting it.
     */
    public void attachDataSource(List<?> items) {
        mItems.clear();
        mItems.addAll(items);
        setText(mItems.isEmpty() ? "" : String.valueOf(mItems.get(0)));
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mItems.isEmpty())
            return true;
        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = String.valueOf(mItems.get(i));
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, position) -> {
                    setText(labels[position]);
                    if (mOnItemSelectedListener != null)
                        mOnItemSelectedListener.onItemSelected(((AlertDialog) dialog).getListView(), this, position, position);
                })
                .show();
        return true;
    }
}
