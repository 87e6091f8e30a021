/*
 * Decorates a grid RecyclerView that has a fixed number of columns. getItemOffsets reserves space
 * left of each item outside the first column and above each item outside the first row. onDraw
 * then paints column strips after the first row's children and row strips under every row except
 * the last. mHorizontalDivider supplies the width of the strips between columns and
 * mVerticalDivider the height of the strips between rows. The column count must equal the layout
 * manager's span count.
 */
package co.pritavio.androidcore.view.custom;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Provides drawables for drawing item dividers in RecyclerView using a
 * GridLayoutManager.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
  private final Drawable mVerticalDivider;
  private final Drawable mHorizontalDivider;
  private final int mNumColumns;

  public GridDividerItemDecoration(Drawable horizontalDivider, Drawable verticalDivider, int numColumns) {
    mHorizontalDivider = horizontalDivider;
    mVerticalDivider = verticalDivider;
    mNumColumns = numColumns;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    drawHorizontalDividers(c, parent);
    drawVerticalDividers(c, parent);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    // Set the left offset if this is not the first column, and set the top
    // offset if this is not the first row
    boolean leftEdge = (parent.getChildAdapterPosition(view) % mNumColumns) == 0;
    boolean topEdge = parent.getChildAdapterPosition(view) < mNumColumns;
    if (!leftEdge) {
      outRect.left = mHorizontalDivider.getIntrinsicWidth();
    }
    if (!topEdge) {
      outRect.top = mVerticalDivider.getIntrinsicHeight();
    }
  }

  private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();

    // Each of the first row's children gets a full-height strip after it, including the last
    // column; a short row stops at the first missing child.
    for (int i = 0; i < mNumColumns; i++) {
      View child = parent.getChildAt(i);
      if (child == null) {
        break;
      }

      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      final int left = child.getRight() + params.rightMargin;
      final int right = left + mHorizontalDivider.getIntrinsicWidth();

      mHorizontalDivider.setBounds(left, top, right, bottom);
      mHorizontalDivider.draw(c);
    }
  }

  private void drawVerticalDividers(Canvas c, RecyclerView parent) {
    final int left = parent.getPaddingLeft();
    final int right = parent.getWidth() - parent.getPaddingRight();

    int childCount = parent.getChildCount();

    // Number of rows that get a divider below them; the last row never does
    if ((childCount % mNumColumns) == 0) {
      // Example with 3 columns: 9 children give 9 / 3 - 1 = 2 dividers, and 7 children give 7 / 3
      // = 2, because the partial third row is last.
      childCount = childCount / mNumColumns - 1;
    } else {
      childCount = childCount / mNumColumns;
    }

    for (int i = 0; i < childCount; i++) {
      // Indexes count attached child views, so rows are measured from the first visible child; the
      // row's first child sets the divider's top.
      int pos = i * mNumColumns;
      View child = parent.getChildAt(pos);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + mVerticalDivider.getIntrinsicHeight();

      mVerticalDivider.setBounds(left, top, right, bottom);
      mVerticalDivider.draw(c);
    }
  }
}
