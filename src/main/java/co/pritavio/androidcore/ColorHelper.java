/*
 * Resolves the brand colors used across the UI and adjusts colors for contrast. The primary and
 * secondary lookups try the stored application theme, then the public config, then a bundled color
 * resource, moving on whenever a value is missing or fails to parse. The contrast helpers build on
 * the primary color: one darkens it against the window background, and the selected-state color
 * list uses that darkened value.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.tenant.PublicConfig;

public class ColorHelper {

    private static final String TAG = ColorHelper.class.getCanonicalName();


    /**
     * Any exception, whether a null theme or an unparseable color string, is logged and the next
     * source is tried.
     */
    public static int getPrimaryColor(Context context) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);

        Application app = prefs.getApplication();
        if (app != null) {
            try {
                return Color.parseColor(app.theme.primary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        PublicConfig config = prefs.getConfig();
        if (config != null) {
            try {
                return Color.parseColor(config.public_brand.primary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        return context.getResources().getColor(R.color.pritavioPrimaryColor);
    }

    /**
     * Compares white against the background blended 65% toward black and returns whichever
     * contrasts more; on a tie, white wins. For a white background, white scores 1, so the darker
     * blend is returned.
     */
    public static int getContrastingColorOnBackground(int backgroundColor) {
        int darker = ColorUtils.blendARGB(backgroundColor, Color.BLACK, 0.65f);
        double contrastLighter = ColorUtils.calculateContrast(Color.WHITE, backgroundColor);
        double contrastDarker = ColorUtils.calculateContrast(darker, backgroundColor);
        return contrastDarker > contrastLighter ? darker : Color.WHITE;
    }

    public static int improvedTextColorContrast(Context context) {
        //check contrast, increase darkness of color until minimum requirement reach, or black
        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        int backgroundColor;
        // Only a plain color value can be compared directly; any other kind of background is
        // treated as white.
        if (background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // windowBackground is a color
            backgroundColor = background.data;
        } else {
            // windowBackground is not a color, probably a drawable; assume white
            context.getResources().getDrawable(background.resourceId);
            backgroundColor = Color.WHITE;
        }
        int color = getPrimaryColor(context);
        double contrast = ColorUtils.calculateContrast(color, backgroundColor);
        // minimum contrast of 3 between text color and background; black is as dark as it gets
        while (contrast < 3 && ColorUtils.calculateLuminance(color) > 0) {
            color = ColorUtils.blendARGB(color, Color.BLACK, 0.1f);
            contrast = ColorUtils.calculateContrast(color, backgroundColor);
        }
        return color;
    }

    public static int getSecondaryColor(Context context) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);

        Application app = prefs.getApplication();
        if (app != null) {
            try {
                return Color.parseColor(app.theme.secondary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        PublicConfig config = prefs.getConfig();
        if (config != null) {
            try {
                return Color.parseColor(config.public_brand.secondary_color);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        return context.getResources().getColor(R.color.pritavioSecondaryColor);
    }

    /**
     * Falls back to the primary color whenever colorName cannot be parsed.
     */
    public static int getColor(Context context, String colorName) {
        try {
            return Color.parseColor(colorName);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return getPrimaryColor(context);
        }
    }

    /*
    Function to return a Colour state list for Selected and Normal states which can be used to color items
     */
    public static ColorStateList getPrimaryColorStateList(Context context) {
        // The selected state set comes first because a ColorStateList returns the color of the
        // first state set the view's state matches, and the empty set matches every state.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{}, // default
        };

        int selectedColor = ColorHelper.improvedTextColorContrast(context);

        int defaultColor = ContextCompat.getColor(context, R.color.material_drawer_primary_icon);
        return new ColorStateList(
                states, new int[]{
                selectedColor,
                defaultColor
        }
        );
    }

}
