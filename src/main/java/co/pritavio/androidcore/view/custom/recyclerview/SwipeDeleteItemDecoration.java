/*
 * Draws the delete hint behind a row being swiped. For each visible row moved sideways, onDraw
 * fills the strip between its resting edge and its moved edge with the background colour. It also
 * places the trash icon, vertically centred, a fixed margin in from that resting edge. Both
 * drawables are made once in the constructor and only given new bounds per row.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.custom.IconDrawable;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Draws the swipe-to-delete hint: behind a row that is being swiped sideways, the uncovered area
 * is painted with the delete colour and a trash icon.
 */
public class SwipeDeleteItemDecoration extends RecyclerView.ItemDecoration {

    private final ColorDrawable mBackground;
    private final IconDrawable mIcon;
    private final int mIconMargin;

    public SwipeDeleteItemDecoration(Context context) {
        mBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.swipeDeleteBackground));
        // A white trash glyph at action bar size; onDraw uses its intrinsic height as both the
        // icon's width and height.
        mIcon = new IconDrawable(context, FontAwesomeIcons.fa_trash).color(Color.WHITE).actionBarSize(context);
        mIconMargin = context.getResources().getDimensionPixelSize(R.dimen.swipe_delete_icon_margin);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // ItemTouchHelper moves a swiped row with translationX, negative for a left swipe. Drawn
        // under the rows, so only the uncovered part shows.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int dX = (int) child.getTranslationX();
            // Rows at rest are skipped, so nothing is drawn while no swipe is in progress.
            if (dX == 0) {
                continue;
            }

            int iconSize = mIcon.getIntrinsicHeight();
            // Centres the icon vertically: a row with top 200 and height 150, with a 72px icon,
            // gives iconTop 200 + (150-72)/2 = 239.
            int iconTop = child.getTop() + (child.getHeight() - iconSize) / 2;
            if (dX < 0) {
                // Left swipe: dX is negative, so with right edge 1080 and dX -300 the strip spans
                // 780 to 1080 and the icon sits against the right edge.
                mBackground.setBounds(child.getRight() + dX, child.getTop(), child.getRight(), child.getBottom());
                mIcon.setBounds(child.getRight() - mIconMargin - iconSize, iconTop, child.getRight() - mIconMargin, iconTop + iconSize);
            } else {
                // Right swipe: the same on the left edge, from left to left + dX.
                mBackground.setBounds(child.getLeft(), child.getTop(), child.getLeft() + dX, child.getBottom());
                mIcon.setBounds(child.getLeft() + mIconMargin, iconTop, child.getLeft() + mIconMargin + iconSize, iconTop + iconSize);
            }
            mBackground.draw(c);
            mIcon.draw(c);
        }
    }
}
