/*
 * Stand-in for CarouselView's ImageListener (not the library's real code): the callback that fills
 * the ImageView of one carousel position.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {

    void setImageForPosition(int position, ImageView imageView);
}
