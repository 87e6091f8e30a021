/*
 * Hosts the app's navigation. onCreate sets up the toolbar and drawer, registers a local finish
 * receiver and, on a fresh start, commits the home PageFragment and opens any message in the
 * launch intent. Every other screen, whether it comes from the drawer, the toolbar menu or a
 * fragment's listener callback, goes through showFragment, which replaces the container, pushes
 * onto the back stack and closes the drawer. Fragments report back through onPageResumed, which
 * sets mShownPage for the favourite item and highlights the drawer entry with the matching name.
 * That is why buildItem has to fill mDrawerIdentifiers before any page resumes.
 */
package co.pritavio.androidcore.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.component.VideoFragment;
import co.pritavio.androidcore.view.custom.CustomPrimaryDrawerItem;
import co.pritavio.androidcore.view.custom.IconDrawable;

import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a toolbar, a drawer built from the application's menus plus Favorites and
 * Settings, and one screen at a time in R.id.fragment_container. It opens on the home page; every
 * later screen goes on the back stack. Fragments reach it as their OnPageSelectedListener.
 */
public class HomeActivity extends AppCompatActivity implements OnPageSelectedListener {

    private static final String TAG = HomeActivity.class.getName();

    /**
     * Local broadcast that finishes this activity, sent by PreferenceHelper.changeTenant.
     */
    public static final String ACTION_FINISH = HomeActivity.class.getCanonicalName() + ".ACTION_FINISH";

    /**
     * Key of the Serializable Message extra, which onCreate reads once.
     */
    private static final String EXTRA_MESSAGE = "HomeActivity.Message";

    private PreferenceHelper mPrefs;
    /**
     * Built in onCreate; onBackPressed, showFragment and onPageResumed all use it, so none of them
     * may run before buildDrawer.
     */
    private Drawer mDrawer;

    /**
     * Drawer identifiers by entry name: onPageResumed highlights the entry named by its label.
     */
    private final Map<String, Long> mDrawerIdentifiers = new HashMap<>();
    /**
     * Starts at 1 and grows by one for each item made by buildItem, so every entry except the
     * divider gets a distinct identifier in build order.
     */
    private long mNextDrawerIdentifier = 1;

    /**
     * The page shown, or null for the screens that are not pages; the favourite item acts on it.
     */
    private Page mShownPage;

    /**
     * Registered in onCreate and unregistered in onDestroy, so a finish broadcast only reaches a
     * live instance.
     */
    private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    /**
     * Opens the home page and then what the message links to. Started from a notification, so it
     * starts a task of its own and replaces a HomeActivity already open.
     */
    public static Intent newIntent(Context context, Message message) {
        Intent intent = newIntent(context);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mPrefs = PreferenceHelper.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Applies the app colours to the toolbar; the title takes the same contrasting colour as
        // the icons.
        Utils.setColors(this, null, toolbar);
        toolbar.setTitleTextColor(getActionBarIconColor());
        setSupportActionBar(toolbar);

        // Runs before any fragment is added, so mDrawer and the name-to-identifier map already
        // exist when a fragment calls back.
        buildDrawer(toolbar);

        LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISH));

        // After recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            // The home page gets the first menu that opens it, or null if none does. It is not put
            // on the back stack, so Back from it leaves the activity.
            Page homePage = mPrefs.getHomePage();
            // Committed now, so a message's web link below can go through this page's fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, PageFragment.newInstance(homePage, findMenuForPage(homePage), null))
                    .commitNow();

            // Read only on a fresh start, so a rotation does not open the message a second time.
            Message message = (Message) getIntent().getSerializableExtra(EXTRA_MESSAGE);
            if (message != null) {
                openMessage(message);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        // The icons are drawn in code so they take the colour that contrasts with the primary
        // colour, like the title.
        menu.findItem(R.id.messages).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_envelope)
                .color(getActionBarIconColor())
                .actionBarSize(this));
        menu.findItem(R.id.idcards).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_credit_card)
                .color(getActionBarIconColor())
                .actionBarSize(this));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Only a page can be a favourite; a filled heart marks one.
        MenuItem favorite = menu.findItem(R.id.favorite);
        favorite.setVisible(mShownPage != null);
        if (mShownPage != null) {
            // mPrefs decides which heart is drawn, so after toggleFavorite the icon changes once
            // invalidateOptionsMenu runs this method again.
            favorite.setIcon(new IconDrawable(this, mPrefs.isFavorite(mShownPage) ? FontAwesomeIcons.fa_heart : FontAwesomeIcons.fa_heart_o)
                    .color(getActionBarIconColor())
                    .actionBarSize(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.favorite) {
            // toggleFavorite reports the new state, true when the page is now a favourite, and the
            // analytics event gets the matching type.
            boolean favorited = mPrefs.toggleFavorite(mShownPage);
            AnalyticsHelper.getInstance(this).sendPageFavoritedEvent(mShownPage,
                    favorited ? AnalyticsHelper.FavoritedType.FAVORITED : AnalyticsHelper.FavoritedType.UNFAVORITED);
            // Runs onPrepareOptionsMenu again so the heart is redrawn.
            invalidateOptionsMenu();
            return true;
        }

        if (item.getItemId() == R.id.messages) {
            showFragment(MessagesFragment.newInstance());
            return true;
        }

        if (item.getItemId() == R.id.idcards) {
            showFragment(IDCardsFragment.newInstance());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open drawer is closed first, then a full-screen video
        // is ended, and only after that is the back stack popped or the activity finished.
        if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
            return;
        }

        // A video shown full screen goes back to its page first.
        VideoFragment video = findFullScreenVideo(getSupportFragmentManager());
        if (video != null) {
            video.endVideoFullScreen();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onMenuSelected(Menu menu, Page page) {
        // The menu's target page is looked up by id. page is the page that was current when the
        // menu was picked (the drawer passes mPrefs.getCurrentPage()), and it goes to the new
        // fragment as its third argument.
        Page menuPage = mPrefs.getPageById(menu.page);
        if (menuPage == null) {
            // An unknown id shows the error snackbar instead of an empty page.
            showPageNotFound(menu.page);
            return;
        }

        showFragment(PageFragment.newInstance(menuPage, menu, page));
    }

    @Override
    public void onPageSelected(Page page) {
        showPage(page, null, null);
    }

    /**
     * Callers pass the page to open first and the page shown second.
     */
    @Override
    public void onPageSelected(Page page, Page fromPage) {
        showPage(page, fromPage, null);
    }

    @Override
    public void onPageSelected(Page page, Message message) {
        showPage(page, null, message);
    }

    @Override
    public void onPageResumed(Page page, String title) {
        // Set on each resume report, so the favourite item follows whichever screen reported last.
        mShownPage = page;
        invalidateOptionsMenu();

        // Pages report their menu's name, other screens their title; anything else has no entry.
        Long identifier = mDrawerIdentifiers.get(title);
        if (identifier != null) {
            // false means selecting here does not fire the entry's click listener, which would
            // open the screen again.
            mDrawer.setSelection(identifier, false);
        } else {
            mDrawer.deselect();
        }
    }

    /**
     * The drawer lists the application's menus (a menu with children expands to them), then
     * Favorites and Settings.
     */
    private void buildDrawer(Toolbar toolbar) {
        // withToolbar connects the drawer toggle to this toolbar; the toggle's arrow is recoloured
        // to match the title.
        mDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .build();
        mDrawer.getActionBarDrawerToggle().getDrawerArrowDrawable().setColor(getActionBarIconColor());

        // The items need the drawer's adapter, so they are added after it is built.
        List<IDrawerItem> items = new ArrayList<>();
        // Top-level menus in application order; buildMenuItem recurses into their children.
        for (Menu menu : mPrefs.getApplication().structures) {
            items.add(buildMenuItem(menu, false));
        }

        // Separates the application's menus from the fixed Favorites and Settings entries.
        items.add(new DividerDrawerItem());

        int primaryColor = ColorHelper.getPrimaryColor(this);
        items.add(buildItem(getString(R.string.menu_favorites), primaryColor)
                .withIcon(FontAwesome.Icon.faw_heart)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        showFragment(FavoritesFragment.newInstance());
                        // false leaves the click unconsumed, so the drawer still does its default
                        // handling; showFragment closes the drawer in any case.
                        return false;
                    }
                }));
        items.add(buildItem(getString(R.string.menu_settings), primaryColor)
                .withIcon(FontAwesome.Icon.faw_cog)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        showFragment(SettingsFragment.newInstance());
                        return false;
                    }
                }));

        mDrawer.setItems(items);
    }

    /**
     * An entry that opens the menu's page; its children, if any, become sub-entries shown by the
     * entry's arrow. The icon is the menu's glyph (drawer icons are not loaded from a url).
     */
    private CustomPrimaryDrawerItem buildMenuItem(final Menu menu, boolean secondary) {
        // Sub-entries are built with secondary set, and the colour comes from the menu's own
        // colour.
        CustomPrimaryDrawerItem item = buildItem(menu.name, ColorHelper.getColor(this, menu.color))
                .withSecondary(secondary)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The current page is read at click time, not when the drawer was built.
                        onMenuSelected(menu, mPrefs.getCurrentPage());
                        return false;
                    }
                });

        if (!TextUtils.isEmpty(menu.glyph)) {
            item.withIcon(Utils.getFontIcon(menu.glyph));
        } else {
            item.withIcon(FontAwesome.Icon.faw_file);
        }

        // The recursion allows nested menus of any depth. children must be non-null, and empty for
        // a leaf, which stays a plain entry.
        if (!menu.children.isEmpty()) {
            List<IDrawerItem> subItems = new ArrayList<>();
            for (Menu child : menu.children) {
                subItems.add(buildMenuItem(child, true));
            }
            item.withExpandable(true).withSubItems(subItems);
        }

        return item;
    }

    private CustomPrimaryDrawerItem buildItem(String name, int color) {
        // Identifiers are handed out in build order: with menus A (children A1, A2) and B, A gets
        // 1, A1 2, A2 3, B 4, Favorites 5 and Settings 6.
        long identifier = mNextDrawerIdentifier++;
        // the first entry of a name is the one highlighted for it
        if (!mDrawerIdentifiers.containsKey(name)) {
            mDrawerIdentifiers.put(name, identifier);
        }

        return new CustomPrimaryDrawerItem(mDrawer.getAdapter())
                .withIdentifier(identifier)
                .withName(name)
                .withIconColor(color)
                .withSelectedIconColor(color);
    }

    /**
     * A page opened from a link, a favourite, the about entry or a message is shown with the
     * first menu, in drawer order, that opens it, if any.
     */
    private void showPage(Page page, Page fromPage, Message fromMessage) {
        // A null page shows the generic error and logs a null id.
        if (page == null) {
            showPageNotFound(null);
            return;
        }

        // findMenuForPage may return null, in which case the fragment gets no menu.
        showFragment(PageFragment.newInstance(page, findMenuForPage(page), fromPage, fromMessage));
    }

    private void showPageNotFound(String pageId) {
        Log.e(TAG, "page not found: " + pageId);
        // The user sees only the generic error text on the coordinator; the id goes only to the
        // log.
        Snackbar.make(findViewById(R.id.coordinator), R.string.error_generic, Snackbar.LENGTH_LONG).show();
    }

    private void showFragment(Fragment fragment) {
        // Replace plus addToBackStack(null) lets Back restore the previous screen. commit is
        // asynchronous, unlike the commitNow in onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
        mDrawer.closeDrawer();
    }

    private Menu findMenuForPage(Page page) {
        return findMenuForPage(mPrefs.getApplication().structures, page);
    }

    private Menu findMenuForPage(List<Menu> menus, Page page) {
        // Depth-first in drawer order: a menu is matched before its children, and its children
        // before the next sibling, so the first match in drawer order wins. page.id must not be
        // null.
        for (Menu menu : menus) {
            if (page.id.equals(menu.page)) {
                return menu;
            }
            Menu child = findMenuForPage(menu.children, page);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Opens what the message links to, as a tap in the message list does: its page (deep_link),
     * or its web link through the shown page, so SSO links and their re-authentication apply.
     */
    private void openMessage(final Message message) {
        // The open is recorded in analytics before anything else, whatever the message links to.
        AnalyticsHelper.getInstance(this).sendPushOpenedEvent(message);

        // Marked read, locally and (but for the base app) on the server, as a tap in the list does.
        if (!message.read) {
            mPrefs.setMessageRead(message.id);
            if (!mPrefs.isBaseApp()) {
                MessagesFragment.setMessageReadServer(this, message.id);
            }
        }

        // deep_link takes priority over web_link; a message with neither is only marked read.
        if (!TextUtils.isEmpty(message.deep_link)) {
            // A stored page is delivered at once and the fetched one after it: only the first
            // answer is used.
            mPrefs.getPageByIdAsync(message.deep_link, new OnPageRetrievedCallback() {
                // A failure that arrives first also counts as the answer, so a later success is
                // dropped.
                private boolean mAnswered;

                @Override
                public void onPageRetrieved(Page page) {
                    if (!mAnswered) {
                        mAnswered = true;
                        onPageSelected(page, message);
                    }
                }

                @Override
                public void onPageRetrieveFailed() {
                    if (!mAnswered) {
                        mAnswered = true;
                        showPageNotFound(message.deep_link);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(message.web_link)) {
            BaseFragment shown = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            shown.handleLink(message.web_link);
        }
    }

    /**
     * Searches the shown fragments and their children for a video shown full screen.
     */
    private VideoFragment findFullScreenVideo(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof VideoFragment && ((VideoFragment) fragment).isVideoFullScreen()) {
                return (VideoFragment) fragment;
            }
            VideoFragment child = findFullScreenVideo(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        // null when no video is full screen, and Back then goes on as normal.
        return null;
    }

    /**
     * Icons and text on the primary-coloured toolbar.
     */
    private int getActionBarIconColor() {
        // Shared by the title, the drawer arrow and the menu icons so that they all match against
        // the primary colour.
        return ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this));
    }
}
