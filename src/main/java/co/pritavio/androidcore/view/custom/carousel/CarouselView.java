/*
 * Runs a self-advancing image carousel on a ViewPager. setPageCount builds a fresh adapter and one
 * indicator dot per slide, and the adapter asks the image listener for each slide's picture as the
 * pager creates it. Every page change, whether from a swipe or the timer, repaints the dots,
 * restarts the timer and notifies the change listener. The timer is one runnable on a main-thread
 * Handler, and it is removed before every repost and on detach, so at most one advance is ever
 * pending.
 */
package co.pritavio.androidcore.view.custom.carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.pritavio.androidcore.R;

import com.synnapps.carouselview.ImageListener;

/**
 * Sliding images with a title, a caption and a row of page dots. The images come from the
 * ImageListener when a slide is created; the slides advance by themselves every slide interval,
 * and a swipe restarts the wait.
 */
public class CarouselView extends FrameLayout {

    /**
     * Page transformer value for slides that turn slightly as they move.
     */
    public static final int PAGE_TRANSFORMER_FLOW = 1;

    /**
     * The four views below come from the layout inflated into this view in the constructor.
     */
    private final ViewPager mViewPager;
    private final TextView mTitleView;
    private final TextView mCaptionView;
    private final LinearLayout mIndicator;

    /**
     * Posts to the main looper, so the runnable may touch the pager; restartSlideTimer and
     * onDetachedFromWindow share it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageListener mImageListener;
    private OnCarouselViewChanged mOnViewChangedListener;
    /**
     * Read by the adapter's getCount and by the timer; stays 0 until setPageCount is called.
     */
    private int mPageCount;
    /**
     * Zero or less turns auto-advance off.
     */
    private int mSlideInterval;
    /**
     * White until setFillColor is called.
     */
    private int mFillColor = Color.WHITE;

    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps from the last slide back to the first. Selecting the page restarts the timer.
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mPageCount, true);
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_carousel_view, this, true);
        mViewPager = findViewById(R.id.carousel_pager);
        mTitleView = findViewById(R.id.carousel_title);
        mCaptionView = findViewById(R.id.carousel_caption);
        mIndicator = findViewById(R.id.carousel_indicator);

        // setPageCount paints the dots itself rather than relying on this listener for the first
        // page.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
                restartSlideTimer();
                if (mOnViewChangedListener != null) {
                    mOnViewChangedListener.onViewChanged(position);
                }
            }
        });
    }

    /**
     * @param slideInterval milliseconds each slide stays before the next one
     */
    public void setSlideInterval(int slideInterval) {
        // The new interval counts from now, and any pending advance is dropped.
        mSlideInterval = slideInterval;
        restartSlideTimer();
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        // A new adapter on every call makes the pager rebuild its slides, which calls the image
        // listener again.
        mViewPager.setAdapter(new CarouselPagerAdapter());

        // one dot per slide
        mIndicator.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.carousel_indicator_size);
        for (int i = 0; i < pageCount; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Half a dot's width on each side, so neighbouring dots sit one dot width apart.
            params.setMargins(size / 2, 0, size / 2, 0);
            mIndicator.addView(dot, params);
        }
        updateIndicator(mViewPager.getCurrentItem());

        // Restarted because the new count may have crossed the more-than-one-slide threshold in
        // either direction.
        restartSlideTimer();
    }

    /**
     * Colour of the current slide's dot; the others show only its outline.
     */
    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        updateIndicator(mViewPager.getCurrentItem());
    }

    public void setPageTransformer(int pageTransformer) {
        // Only PAGE_TRANSFORMER_FLOW is recognised; any other value removes the transformer.
        if (pageTransformer == PAGE_TRANSFORMER_FLOW) {
            mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(@NonNull View page, float position) {
                    // position is 0 for the centred page and ±1 for its neighbours, so a page
                    // half-way off to the left (-0.5) turns 15 degrees and a neighbour turns 30.
                    page.setRotationY(position * -30f);
                }
            });
        } else {
            mViewPager.setPageTransformer(false, null);
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        // Hidden when the text is null or empty, so no blank gap remains.
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setCaption(String caption) {
        mCaptionView.setText(caption);
        mCaptionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
    }

    /**
     * Called for each slide as it is created, so set it along with setPageCount before the view
     * is laid out.
     */
    public void setImageListener(ImageListener imageListener) {
        mImageListener = imageListener;
    }

    public void setOnViewChangedListener(OnCarouselViewChanged onViewChangedListener) {
        mOnViewChangedListener = onViewChangedListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-arms the timer when the view returns to a window; detaching removed the pending
        // advance, and restartSlideTimer does not post while detached.
        restartSlideTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // no sliding while off screen
        mHandler.removeCallbacks(mSlideRunnable);
    }

    /**
     * Waits a full interval from now. Runs only while attached, with an interval and more than
     * one slide.
     */
    private void restartSlideTimer() {
        mHandler.removeCallbacks(mSlideRunnable);
        if (isAttachedToWindow() && mSlideInterval > 0 && mPageCount > 1) {
            mHandler.postDelayed(mSlideRunnable, mSlideInterval);
        }
    }

    private void updateIndicator(int current) {
        // Each dot gets a new drawable ringed in the fill colour. With current 1 of 3, dot 1 is
        // solid and dots 0 and 2 are white inside.
        int stroke = getResources().getDimensionPixelSize(R.dimen.carousel_indicator_stroke);
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(stroke, mFillColor);
            dot.setColor(i == current ? mFillColor : Color.WHITE);
            mIndicator.getChildAt(i).setBackground(dot);
        }
    }

    /**
     * One ImageView per slide, filled by the ImageListener.
     */
    private class CarouselPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new ImageView for each slide the pager creates. destroyItem drops slides that fall
            // out of the pager's range, so the listener may be asked again for the same position.
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Without a listener the slide stays empty, and setting one later does not refill
            // slides that already exist.
            if (mImageListener != null) {
                mImageListener.setImageForPosition(position, imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself, so identity is enough.
            return view == object;
        }
    }
}
