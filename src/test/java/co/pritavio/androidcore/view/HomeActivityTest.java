/*
 * Tests HomeActivity's user jobs on top of HomeTestBase, whose helpers are used throughout:
 * startHome, drawer, tap, view, title, back, started and others. The jobs covered are the home
 * page and drawer after sign-in, a later start from stored config without analytics, text
 * contrast, navigation, SSO links behind reauthentication, favourites, Back through pages and a
 * full-screen video, and tenant change. logged searches the messages Robolectric has captured from
 * the log, which lets tests check analytics events and failures.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.view.component.VideoFragment;
import co.pritavio.androidcore.view.login.MultiAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;

public class HomeActivityTest extends HomeTestBase {

    /**
     * Any captured log item whose message contains the text counts as a match.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Job 1: the home page with its components, the drawer with the menus jsmith may see. */
    @Test
    public void signInOpensTheHomePageAndTheDrawer() {
        startHome();
        assertEquals("Home", title());
        // the managers' tip (group) and the web banner (display) are left out
        assertEquals("[c-home-hero, c-home-welcome, c-home-menus, c-home-news, c-home-portal]", shownComponents().toString());
        // Drawer labels are joined with "|" in order, so the string pins both the entries and
        // their order.
        assertEquals("Home|Benefits|Events|Gallery|Resources|About|Favorites|Settings", texts(drawerList()));
    }

    /**
     * Job 1 in a new process (HomeActivity.newIntent, the application stored) whose config has no
     * analytics: setting analytics up fails, which is only logged; the session calls do nothing.
     */
    @Test
    public void laterStartWithoutAnalyticsOpensTheStoredHomePage() throws Exception {
        // Signing in first stores the config and the user; the analytics settings are then removed
        // from the stored config.
        signIn("jsmith", "password1");
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        PublicConfig config = prefs.getConfig();
        config.aws_analytics = null;
        prefs.setConfig(config);
        // Both singletons are cleared, so HomeActivity rebuilds them from storage as it would in a
        // new process.
        for (Class<?> c : new Class<?>[]{PreferenceHelper.class, AnalyticsHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // controller and home are HomeTestBase fields, so the helpers below act on this activity.
        controller = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        home = controller.get();
        drawer("Events");
        // Favouriting logs an analytics event, which must not fail while analytics is unset, and
        // the page shown stays Events.
        shadowOf(home).clickMenuItem(R.id.favorite);
        assertEquals("Events", title());
        assertTrue(logged("Failed to initialize Amazon Mobile Analytics"));
        AnalyticsHelper analytics = AnalyticsHelper.getInstance(home);
        // With setup failed, each of these session calls must return without throwing.
        analytics.pauseSession();
        analytics.resumeSession();
        analytics.submitAllEvents();
    }

    /** Text in the primary colour on a dark window background (Material's) darkens to black and stops there. */
    @Test
    public void contrastingTextColorOnADarkBackgroundStopsAtBlack() throws Exception {
        // The computation runs in a FutureTask so that get with a ten-second limit turns a hang
        // into a TimeoutException.
        FutureTask<Integer> color = new FutureTask<>(() -> ColorHelper.improvedTextColorContrast(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material)));
        Thread thread = new Thread(color);
        thread.setDaemon(true);   // without an end it would spin on
        thread.start();
        // The result must be exactly Color.BLACK.
        assertEquals(Color.BLACK, (int) color.get(10, TimeUnit.SECONDS));
    }

    /** Job 2: the drawer's entries, a menu's children, and the toolbar's messages and ID cards. */
    @Test
    public void drawerAndToolbarOpenTheirScreens() {
        startHome();
        drawer("Events");
        assertEquals("Events", title());
        drawer("Favorites");
        assertTrue(shown() instanceof FavoritesFragment);
        PreferenceHelper.getInstance(home).setRingtoneUri(null);   // Robolectric has no ringtones to name
        drawer("Settings");
        assertTrue(shown() instanceof SettingsFragment);

        ((View) withText(drawerList(), "Benefits").getParent()).findViewById(R.id.material_drawer_arrow_container).performClick();
        idle();
        // Children are inserted right after their parent, so Medical and Dental come before
        // Events.
        assertTrue(texts(drawerList()).startsWith("Home|Benefits|Medical|Dental|Events|"));
        drawer("Dental");
        assertEquals("Dental", title());

        shadowOf(home).clickMenuItem(R.id.messages);
        idle();
        assertTrue(shown() instanceof MessagesFragment);
        shadowOf(home).clickMenuItem(R.id.idcards);
        idle();
        assertTrue(shown() instanceof IDCardsFragment);
    }

    /**
     * Job 4: a link of a stored SSO opens the SSO's sign-in url; with reauthenticate the password
     * prompt comes first (a wrong password is refused), or the lock screen's when it is secure.
     */
    @Test
    public void ssoLinksOpenTheirSignInUrl() {
        startHome();
        drawer("Benefits");
        // The portal link matches a stored SSO, so the app opens the backend's launch url for
        // sso-benefits, carrying a ticket.
        tap(view("c-benefits-portal"), "Benefits portal");
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(started().getDataString().startsWith(BackendServer.BASE_URL + "sso/sso-benefits/launch?ticket="));

        tap(view("c-benefits-children"), "Medical");
        tap(view("c-medical-payroll"), "Payroll deductions");
        // Payroll deductions asks for reauthentication, so the first start is PasswordActivity,
        // which is built here from that intent.
        Intent prompt = started();
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, prompt).setup().get();
        String refused = home.getString(R.string.error_invalid_credentials);
        ((EditText) password.findViewById(R.id.password)).setText("wrong");
        password.findViewById(R.id.continue_button).performClick();
        // A wrong password keeps the prompt open and shows the invalid-credentials message.
        waitUntil(() -> withText(password.getWindow().getDecorView(), refused) != null);
        ((EditText) password.findViewById(R.id.password)).setText("password1");
        password.findViewById(R.id.continue_button).performClick();
        waitUntil(password::isFinishing);
        // Robolectric does not deliver results by itself, so receiveResult passes
        // PasswordActivity's result code back to home.
        shadowOf(home).receiveResult(prompt, shadowOf(password).getResultCode(), null);
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(started().getDataString().startsWith(BackendServer.BASE_URL + "sso/sso-payroll/launch?ticket="));

        // a secure lock screen asks for the device credential; cancelled, nothing opens
        ShadowKeyguardManager keyguard = shadowOf(home.getSystemService(KeyguardManager.class));
        // Both flags are set so the keyguard counts as secure whichever check the app makes.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        tap(view("c-medical-payroll"), "Payroll deductions");
        prompt = started();
        // The device credential prompt is recognised by its intent action.
        assertTrue(prompt.getAction().contains("CONFIRM_DEVICE_CREDENTIAL"));
        shadowOf(home).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(home).peekNextStartedActivity());
        // Cancelling the prompt shows the same invalid-credentials message and opens nothing.
        assertNotNull(withText(home.getWindow().getDecorView(), refused));

        // the screen is recreated while the lock screen asks; confirmed, the SSO still opens
        tap(view("c-medical-payroll"), "Payroll deductions");
        // The request code is kept so the result can be delivered to the recreated activity.
        int request = shadowOf(home).getNextStartedActivityForResult().requestCode;
        started();   // the same start, in the plain list
        // Recreation replaces home, so the pending SSO has to survive it for the result below to
        // still open it.
        controller.recreate();
        home = controller.get();
        // callOnActivityResult is used instead of receiveResult because the start was made by the
        // activity from before recreation.
        shadowOf(home).callOnActivityResult(request, Activity.RESULT_OK, null);
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(started().getDataString().startsWith(BackendServer.BASE_URL + "sso/sso-payroll/launch?ticket="));
    }

    /** Job 5: favourite the page shown, find it in Favorites, open it, swipe it away. */
    @Test
    public void favouritesAreListedOpenedAndSwipedAway() {
        startHome();
        PreferenceHelper prefs = PreferenceHelper.getInstance(home);
        drawer("Benefits");
        // Favouriting the shown Benefits page stores it and logs the event text checked below.
        shadowOf(home).clickMenuItem(R.id.favorite);
        assertTrue(prefs.isFavorite(prefs.getPageById("benefits")));
        assertTrue(logged("PageID=benefits, PageName=Benefits, FavoritedType=Favorited}"));

        drawer("Favorites");
        tap(shown().getView(), "Benefits");
        assertEquals("Benefits", title());
        // Back leaves the opened page and returns to Favorites.
        back();

        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        View row = list.getChildAt(0);
        // The touch runs at half the height of the first row.
        float y = row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The swipe runs from x=300 to 0. After the down at 300 come ten moves at 270, 240 and so
        // on to 0, 10 ms apart, and the up follows 110 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int x = 270; x >= 0; x -= 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 0, y, 0));
        // One second of looper time lets the swipe animation finish and the removal take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.isFavorite(prefs.getPageById("benefits")));
        assertTrue(logged("PageID=benefits, PageName=Benefits, FavoritedType=Unfavorited}"));
        // With its only favourite gone, the list shows the empty-state title.
        assertNotNull(withText(shown().getView(), home.getString(R.string.empty_favorites_title)));
    }

    /** Job 6: About from Settings; Back goes through the pages, leaving a full-screen video first. */
    @Test
    public void aboutFromSettingsAndBackThroughPages() {
        startHome();
        PreferenceHelper.getInstance(home).setRingtoneUri(null);   // Robolectric has no ringtones to name
        drawer("Settings");
        tap(shown().getView(), "About");
        assertEquals("About", title());

        drawer("Benefits");
        tap(view("c-benefits-children"), "Medical");
        VideoFragment video = (VideoFragment) component("c-medical-video");
        WebView web = video.getView().findViewById(R.id.webview);
        // Calling the chrome client's onShowCustomView directly puts the video into full screen
        // the way a web player would.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(home), () -> { });
        assertTrue(video.isVideoFullScreen());

        // The first Back only leaves full screen and keeps Medical shown. After that, pages pop in
        // reverse order of opening: Benefits, About, then the Settings fragment, then Home.
        back();
        assertFalse(video.isVideoFullScreen());
        assertEquals("Medical", title());
        back();
        assertEquals("Benefits", title());
        back();
        assertEquals("About", title());
        back();
        assertTrue(shown() instanceof SettingsFragment);
        back();
        assertEquals("Home", title());
    }

    /** Job 7: changing tenant (its ACTION_FINISH broadcast) finishes HomeActivity; the tenant picker starts. */
    @Test
    public void changingTenantFinishesHome() {
        startHome();
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // check.
        PreferenceHelper.getInstance(home).changeTenant(home);
        idle();
        assertTrue(home.isFinishing());
        assertEquals(MultiAppActivity.class.getName(), started().getComponent().getClassName());
    }
}
