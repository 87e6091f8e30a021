/*
 * index is the zero-based position the pager selected.
 */
package co.pritavio.androidcore.view.custom.carousel;

/**
 * Told which slide a CarouselView shows after each change, whether swiped or advanced by the
 * timer.
 */
public interface OnCarouselViewChanged {
    void onViewChanged(int index);
}
