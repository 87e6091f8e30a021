/*
 * Drives HomeActivity as a signed-in user would, for tests to build on. startHome fills the
 * controller and home fields that every other instance helper reads, so it must run first. Each
 * action ends with idle, so posted work and layout finish before anything is asserted. Lookups go
 * through two recursive walks: views collects every view of a type under a root, and find searches
 * nested child fragment managers for a tag. Text matching and taps consider only views that are
 * actually shown.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.R;

import com.joanzapata.iconify.widget.IconTextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * HomeActivity as the app starts it once jsmith has signed in, and a user's taps on what it shows.
 */
public abstract class HomeTestBase extends AppTestBase {

    /**
     * Null until startHome runs; back, shown, title, started and the drawer helpers all
     * dereference home.
     */
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

    protected void startHome() {
        // setup runs create, start, post-create and resume, so the first page's fragment
        // transaction is queued before the idle below lets it commit.
        controller = Robolectric.buildActivity(HomeActivity.class, signIn("jsmith", "password1")).setup();
        home = controller.get();
        idle();
    }

    /** Runs what is posted, and a frame (layout) or so. */
    protected static void idle() {
        // idleFor advances the paused main looper's clock by 20 ms and runs every task due by
        // then; anything scheduled later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected void back() {
        // idle lets whatever fragment transaction the back press causes commit before shown or
        // title is read.
        home.onBackPressed();
        idle();
    }

    protected Fragment shown() {
        // Null if nothing has been committed to the container yet.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected String title() {
        // String.valueOf turns a null title into the text "null" rather than throwing, so a
        // missing title still gives a readable assertion failure.
        return String.valueOf(home.getSupportActionBar().getTitle());
    }

    protected Intent started() {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read once; null when nothing was started.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The drawer's entries, the drawer opened. */
    protected View drawerList() {
        // Uses the first DrawerLayout found in the window; opening with animate false leaves the
        // list laid out after one idle.
        views(home.getWindow().getDecorView(), DrawerLayout.class).get(0).openDrawer(GravityCompat.START, false);
        idle();
        return home.findViewById(R.id.material_drawer_recycler_view);
    }

    /** Taps a drawer entry; the drawer's sliding shut is drawn, which Robolectric doesn't: shut it now. */
    protected void drawer(String name) {
        tap(drawerList(), name);
        views(home.getWindow().getDecorView(), DrawerLayout.class).get(0).closeDrawer(GravityCompat.START, false);
        idle();
    }

    /** The shown page's component with this id, also one inside a collection. */
    protected Fragment component(String id) {
        // Looks only below the shown page's child fragments; returns null when no tag matches.
        return find(shown().getChildFragmentManager(), id);
    }

    protected View view(String id) {
        // Throws NullPointerException when no component has this id, because component then
        // returns null.
        return component(id).getView();
    }

    /** The ids of the components the shown page shows, in order. */
    protected List<String> shownComponents() {
        List<String> ids = new ArrayList<>();
        // Only the page's direct children are listed, in the manager's order, so components nested
        // inside a collection are left out and untagged fragments add null.
        for (Fragment f : shown().getChildFragmentManager().getFragments()) {
            ids.add(f.getTag());
        }
        return ids;
    }

    private static Fragment find(FragmentManager manager, String tag) {
        for (Fragment f : manager.getFragments()) {
            // Depth-first: a fragment's whole subtree is searched before its next sibling, so when
            // tags repeat the first match in that order wins.
            Fragment found = tag.equals(f.getTag()) ? f : find(f.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the clickable view around the text shown, scrolling the lists down if it isn't. */
    protected static void tap(View root, String text) {
        if (withText(root, text) == null) {
            // Every list under root jumps to its last item, which only reaches text further down;
            // text above the current scroll position isn't brought into view this way.
            for (RecyclerView list : views(root, RecyclerView.class)) {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            }
            idle();
        }
        View view = withText(root, text);
        // Fails with the sought text as the message when it is still not found after scrolling.
        assertNotNull(text, view);
        // Row text views are usually not clickable themselves, so this climbs to the nearest
        // clickable ancestor; if none is clickable the cast or the call fails once it climbs past
        // the view tree.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    protected static View withText(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            // isShown needs the view and all its ancestors visible, so hidden parts are skipped;
            // the comparison is exact and case-sensitive.
            if (v.isShown() && text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /** The texts shown under root, joined by "|"; icons left out. */
    protected static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        for (TextView v : views(root, TextView.class)) {
            // For shown labels "A", "" and "B" the empty one is skipped, giving "A|B".
            if (v.isShown() && v.getText().length() > 0 && !(v instanceof IconTextView)) {
                texts.append(texts.length() > 0 ? "|" : "").append(v.getText());
            }
        }
        return texts.toString();
    }

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: the root comes before its descendants and children in index order, so the
        // lists the helpers search follow the layout's tree order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
