/*
 * Reserves an image's final height before the bitmap arrives. setImageComponent copies the
 * component's width and height and requests a new layout, and onMeasure then scales the height to
 * whatever width the parent offers.
 */
package co.pritavio.androidcore.view.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import co.pritavio.androidcore.model.component.Image;

/**
 * ImageView that takes its height from the Image component's width and height before the picture
 * has loaded, so the page does not jump when Picasso fills it in. Without both sizes it measures
 * as a plain ImageView.
 */
public class PresizedImageView extends AppCompatImageView {

    private int mImageWidth;
    private int mImageHeight;

    public PresizedImageView(Context context) {
        super(context);
    }

    public PresizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The sizes take effect at the next layout, which requestLayout triggers; a width or height of
     * zero or less brings back default measuring.
     */
    public void setImageComponent(Image image) {
        mImageWidth = image.fields.width;
        mImageHeight = image.fields.height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mImageWidth > 0 && mImageHeight > 0) {
            // The full available width, and the height that keeps the image's proportions.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Widened to long so that width times height cannot overflow int. Example: a view
            // 1080px wide showing a 4000x3000 image gives 1080*3000/4000 = 810.
            int height = (int) ((long) width * mImageHeight / mImageWidth);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
