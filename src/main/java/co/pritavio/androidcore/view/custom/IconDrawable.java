/*
 * Wraps Iconify's IconDrawable so its colour and size setters return this subclass. Each setter
 * delegates to the parent and returns this, so calls chain after the constructor, as in new
 * IconDrawable(ctx, FontAwesomeIcons.fa_trash).color(Color.WHITE).actionBarSize(ctx).
 */
package co.pritavio.androidcore.view.custom;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * A FontAwesome glyph as a Drawable, built on Iconify's IconDrawable. The setters return this
 * class, so they chain.
 */
public class IconDrawable extends com.joanzapata.iconify.IconDrawable {

    /**
     * @param glyph an Iconify key such as "fa-home"; an unknown key throws
     *              IllegalArgumentException
     */
    public IconDrawable(Context context, String glyph) {
        super(context, glyph);
    }

    public IconDrawable(Context context, FontAwesomeIcons icon) {
        super(context, icon);
    }

    @Override
    public IconDrawable color(int color) {
        super.color(color);
        return this;
    }

    public IconDrawable colorRes(Context context, int colorRes) {
        // ContextCompat resolves the resource to a colour int against the context's theme where
        // the platform supports it; the result is applied like color.
        super.color(ContextCompat.getColor(context, colorRes));
        return this;
    }

    /**
     * Sizes the glyph as an action bar icon (24dp).
     */
    public IconDrawable actionBarSize(Context context) {
        // applyDimension converts dp to pixels for this display's density, and the cast truncates
        // the result; at density 3.0, 24dp gives 72px.
        super.sizePx((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ANDROID_ACTIONBAR_ICON_SIZE_DP, context.getResources().getDisplayMetrics()));
        return this;
    }
}
