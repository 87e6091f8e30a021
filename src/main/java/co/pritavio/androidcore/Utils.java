/*
 * Static helpers shared by the app's screens: converting icon keys and locales, showing and hiding
 * the keyboard, building the Retrofit UserService client, wiring menu action views, logging out,
 * and tinting views with the tenant's primary color. getUserService reads the API base URL from
 * the PublicConfig stored by PreferenceHelper and falls back to a string resource. It then passes
 * the URL to getUserServiceWithURL, which builds its OkHttp client from getNewHttpClient. logout
 * uses getUserService to notify the server before clearing local state and opening the login
 * screen. setColors dispatches on each view's type and hands edit texts to setCursorDrawableColor.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.LogoutRequest;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.typeface.IIcon;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Utility methods.
 */
public class Utils {

    /**
     * Log tag used by every error log in this class except the TLS setup, which uses its own tag.
     */
    private static final String TAG = Utils.class.getCanonicalName();

    private final static String LOCALE_SEP = "-";

    /**
     * Wraps the name in braces, e.g. "fa-home" becomes "{fa-home}".
     */
    public static String getBracketedIconifyString(String iconName) {
        return "{" + iconName + "}";
    }

    /**
     * Get icon for a given glyph.
     *
     * @param glyph the glyph key
     * @return the icon for the string identifying the font
     */
    public static IIcon getFontIcon(final String glyph) {
        // First attempt maps the key to a FontAwesome.Icon constant name, e.g. "fa-arrow-left"
        // becomes "faw_arrow_left". valueOf throws IllegalArgumentException when no constant
        // matches, which routes control to the fallbacks below.
        try {
            return FontAwesome.Icon.valueOf(glyph.replace("fa-", "faw_").replace("-", "_"));
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
            try {
                // Second attempt looks the key up in Iconify's FontAwesomeIcons enum, turning only
                // hyphens into underscores, e.g. "fa-arrow-left" becomes "fa_arrow_left".
                FontAwesomeIcons icon = FontAwesomeIcons.valueOf(glyph.replace("-", "_"));
                FontAwesome typeface = new FontAwesome();
                // reverse lookup of the icon name by its character
                for (Map.Entry<String, Character> pair : typeface.getCharacters().entrySet()) {
                    // Matches by the glyph character itself, so an icon whose name differs between
                    // the two libraries still resolves; the first entry with the same character
                    // wins.
                    if (pair.getValue().equals(icon.character())) {
                        return FontAwesome.Icon.valueOf(pair.getKey());
                    }
                }
            } catch (IllegalArgumentException ex2) {
                Log.e(TAG, ex2.getMessage());
            }
            // Reached when both lookups throw, or when the reverse lookup finds no entry with the
            // same character.
            return FontAwesome.Icon.faw_circle_o; // fallback icon
        }
    }

    /**
     * Convert a Locale into a BCP 47 conform String.
     *
     * @param locale the Locale we want to convert
     * @return String representing the locale in BCP 47 conform form
     */
    public static String toBcp47LanguageCode(Locale locale) {
        // API 21 and later use the platform conversion; the else branch rebuilds the same tag by
        // hand for older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        } else {
            StringBuilder b = new StringBuilder();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();

            // special case for Norwegian Nynorsk since "NY" cannot be a variant as per BCP 47
            if (language.equals("no") && country.equals("NO") &&
                    variant.equals("NY")) {
                language = "nn";
                country = "NO";
                variant = "";
            }

            // The language must be 2 to 8 letters, so "en" is kept while "" or "e1" become "und".
            // The legacy codes "iw", "in" and "ji" are then replaced by their current forms.
            if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}")) {
                language = "und"; // Follow the Locale#toLanguageTag() implementation
                // which says to return "und" for Undetermined
            } else if (language.equals("iw")) {
                language = "he"; // correct deprecated "Hebrew"
            } else if (language.equals("in")) {
                language = "id"; // correct deprecated "Indonesian"
            } else if (language.equals("ji")) {
                language = "yi"; // correct deprecated "Yiddish"
            }

            // ensure valid country code, if not well formed, it's omitted
            if (!country.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
                country = "";
            }

            // variant subtags that begin with a letter must be at least 5 characters long
            if (!variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
                variant = "";
            }

            // Joins the non-empty parts with hyphens. For example, Locale("en", "US") gives
            // "en-US", Locale("iw", "IL") gives "he-IL", and a locale with only a language gives
            // just "en".
            b.append(language);
            if (!country.isEmpty()) {
                b.append(LOCALE_SEP).append(country);
            }
            if (!variant.isEmpty()) {
                b.append(LOCALE_SEP).append(variant);
            }

            return b.toString();
        }
    }

    public static void showKeyboard(Context c) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles rather than forces, so calling it while the keyboard is already showing can
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view attached to the window holding the keyboard
        // will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds a new client and service on every call; nothing is cached here.
     */
    public static UserService getUserService(final Context context) {
        // getting API base URL
        final PublicConfig configValue = PreferenceHelper.getInstance(context).getConfig();
        // When no config has been stored yet, the base URL comes from the compile-time resource
        // instead.
        if (configValue == null) {
            return getUserServiceWithURL(context.getString(R.string.base_api_url));
        } else {
            return getUserServiceWithURL(configValue.api_base_url);
        }
    }

    /**
     * Get and init an okhttp client builder; enables TLS 1.2 on API levels 16 to 21.
     *
     * @return the init'd http client builder.
     */
    public static OkHttpClient.Builder getNewHttpClient() {

        // Follows redirects, including those between HTTP and HTTPS, retries after connection
        // failures and keeps no response cache.
        OkHttpClient.Builder client = new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true).cache(null);

        // Covers API 16 up to and including 21, since LOLLIPOP_MR1 (22) is excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // Null arguments make the context use the default key managers, trust managers and
                // random source; its socket factory is then wrapped in Tls12SocketFactory.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception ex) {
                // If any step fails, the builder keeps whatever was set before the failure and is
                // still returned.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", ex);
            }
        }

        return client;


    }

    public static UserService getUserServiceWithURL(final String baseURL) {

        // Level.NONE makes the interceptor log nothing; raising the level is the switch for seeing
        // request traffic.
        OkHttpClient httpClient = getNewHttpClient().addInterceptor(
                new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)).build();

        // Retrofit rejects a malformed base URL with IllegalArgumentException. Every UserService
        // path starts with "/", so it replaces any path in the base URL. The Gson converter
        // serialises the @Body request objects, while responses stay raw ResponseBody.
        Retrofit retrofit = new Retrofit.Builder().
                baseUrl(baseURL).
                addConverterFactory(GsonConverterFactory.create()).
                client(httpClient).
                build();

        return retrofit.create(UserService.class);
    }

    public static void initializeActionView(View actionView, final Menu menu, final MenuItem menuItem, final Context context) {

        // Resolves the theme's press highlight: the borderless ripple on API 21 and later, the
        // bounded one before that.
        TypedValue outValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        } else {
            theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        }
        actionView.setBackgroundResource(outValue.resourceId);

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the click through the menu as if the item itself were chosen, so the
                // item's normal selection handling runs.
                menu.performIdentifierAction(menuItem.getItemId(), 0);
            }
        });

        actionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                int[] screenPos = new int[2];
                v.getLocationOnScreen(screenPos);

                // The long press shows the content description as a toast near the top-right. The
                // x offset is 20 px per character, so a 10-character description gives 200. The y
                // offset is the action bar height, which stays 0 if the theme lacks the attribute.
                int width = v.getContentDescription().length() * 20;
                int actionBarHeight = 0;

                TypedValue value = new TypedValue();
                if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());

                Toast toast = Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, width, actionBarHeight);
                toast.show();

                return true;
            }
        });
    }

    public static void logout(final Activity context) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // The server is told about the logout only when a token is stored. The call is
        // asynchronous, and its outcome is only logged.
        if (prefs.getApiToken() != null) {
            LogoutRequest request = new LogoutRequest(
                    prefs.getFirebaseInstanceId(),
                    prefs.getFirebasePushToken());

            // The token string is read here, before prefs.logout() below clears it.
            Call<ResponseBody> call = getUserService(context).logout(prefs.getApiToken().getTokenForAuthorization(), request);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    try {
                        if (response.errorBody() != null) {
                            Log.e(TAG, "error logging out: " + response.errorBody().string());
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, t.getMessage());
                }
            });
            // The analytics event is sent right after enqueueing, without waiting for the server's
            // reply.
            AnalyticsHelper.getInstance(context).sendLogoutEvent();
        }
        // Local logout always happens, whether or not a token existed or the server call succeeds.
        prefs.logout();
        context.finish();
        context.startActivity(LoginActivity.newIntent(context, null, false));
    }


    /**
     * Set the correct color for each of the required Views
     *
     * @param context           current application context
     * @param progressDialog    the progressDialog that we need to set
     * @param componentsToColor all the components to be recolored. These components are expected to be one of the types below:
     *                          <li>AppCompatCheckBox
     *                          <li>Button
     *                          <li>AppCompatRadioButton
     *                          <li>AppCompatEditText
     *                          <li>TextView
     *                          <li>ProgressBar
     *                          <li>Toolbar
     */
    public static void setColors(final Context context, final ProgressDialog progressDialog, View ... componentsToColor) {
        // Colorize all the relative components
        final int primaryColor = ColorHelper.getPrimaryColor(context);
        // A one-entry ColorStateList, so the tint always resolves to the primary color.
        final ColorStateList csl = new ColorStateList(new int[][]{new int[]{0}}, new int[]{primaryColor});
        // Built once and shared by every Button in the loop.
        final PorterDuffColorFilter porterDuffColorFilterPrimaryColor = AppCompatDrawableManager.getPorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The order of the instanceof checks matters. Check boxes and radio buttons are Buttons,
        // and Buttons and edit texts are TextViews, so the narrower types must be tested first.
        // Views of any other type are left unchanged.
        for (final View componentToColor : componentsToColor) {
            if (componentToColor instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) componentToColor).setSupportButtonTintList(csl);
            } else if (componentToColor instanceof Toolbar) {
                componentToColor.setBackgroundColor(primaryColor);
            } else if (componentToColor instanceof AppCompatRadioButton) {
                ((AppCompatRadioButton) componentToColor).setSupportButtonTintList(csl);
            } else if (componentToColor instanceof Button) {
                // Tints the button background with the primary color and picks a text color that
                // contrasts with it.
                componentToColor.getBackground().setColorFilter(porterDuffColorFilterPrimaryColor);
                ((Button) componentToColor).setTextColor(ColorHelper.getContrastingColorOnBackground(primaryColor));
            } else if (componentToColor instanceof AppCompatEditText) {
                final EditText editTextComponent = (EditText) componentToColor;
                ((AppCompatEditText) editTextComponent).setSupportBackgroundTintList(csl);
                // Only the cursor needs the reflective path; the underline tint is set just above.
                setCursorDrawableColor(editTextComponent, primaryColor);
            } else if (componentToColor instanceof TextView) {
                ((TextView) componentToColor).setTextColor(ColorHelper.improvedTextColorContrast(context));
            } else if (componentToColor instanceof ProgressBar) {
                ((ProgressBar) componentToColor).getIndeterminateDrawable().
                        setColorFilter(ColorHelper.getPrimaryColor(context), PorterDuff.Mode.SRC_IN);
            }
        }

        // A throwaway ProgressBar supplies the default spinner drawable. mutate() gives it its own
        // state, so the color filter does not reach other progress bars sharing that drawable.
        if (progressDialog != null) {
            // Colorize the current progress bar
            final ProgressBar progressBar = new ProgressBar(context);
            final Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ColorHelper.improvedTextColorContrast(context), PorterDuff.Mode.SRC_IN);
            progressDialog.setIndeterminateDrawable(drawable);
        }
    }

    /*
     * Update the cursor color for an editText through reflection; skipped above API 27.
     */
    private static void setCursorDrawableColor(final EditText editText, final int primaryColor) {
        // API 28 and later return without touching the cursor.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return;
        }

        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            final int drawableResId = field.getInt(editText);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            final Object editor = field.get(editText);

            // Get the drawable and set a color filter
            final Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorDrawableField.setAccessible(true);
            final Drawable[] drawables = {
                    ContextCompat.getDrawable(editText.getContext(), drawableResId),
                    ContextCompat.getDrawable(editText.getContext(), drawableResId)
            };
            drawables[0].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            // Any failure, such as a field missing on a given platform build, is swallowed, and
            // the default cursor stays.
            cursorDrawableField.set(editor, drawables);
        } catch (final Throwable ignored) {
        }
    }
}
