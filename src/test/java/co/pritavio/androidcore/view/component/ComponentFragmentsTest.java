/*
 * Checks each component type on the pages that hold it, through the HomeTestBase helpers that
 * start home, switch pages from the drawer, find a component's view, tap it, and read the title,
 * going back and the next started intent. Compared texts are the shown texts joined by "|". Taps
 * that stay in the app are checked by the page title, and taps that leave it are checked by the
 * started intent. Actions guarded by a dialog go through confirm, and tapSlide picks a carousel
 * slide by its content description. One test reads components straight from JSON to check their
 * defaults without a screen.
 */
package co.pritavio.androidcore.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.ChildrenCollection;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.component.Video;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.view.HomeTestBase;
import co.pritavio.androidcore.view.custom.PresizedImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.backend.BackendServer;

/** Job 3: each component type on the pages that hold them, as jsmith sees and taps them. */
public class ComponentFragmentsTest extends HomeTestBase {

    /** Taps the carousel's slide whose description names the title. */
    private static void tapSlide(View carousel, String title) {
        // The first slide whose content description holds the title between dots is tapped. The
        // dots keep a title from matching inside a longer one: ".Open enrollment." is not found in
        // ".Open enrollment 2.".
        for (ImageView slide : views(carousel, ImageView.class)) {
            if (String.valueOf(slide.getContentDescription()).contains("." + title + ".")) {
                slide.performClick();
                // idle runs the work the click posted, so the caller sees the page or intent it
                // led to.
                idle();
                return;
            }
        }
        // No slide matched, and the title becomes the failure message.
        throw new AssertionError(title);
    }

    /** Taps the latest dialog's positive button. */
    private static void confirm() {
        // android.R.id.button1 is an AlertDialog's positive button. The click takes effect only
        // once the looper idles.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Home: Hero image, Markdown, the top menus in a grid, and the Carousel. */
    @Test
    public void homePageHeroMarkdownMenusAndCarousel() {
        startHome();
        // The hero renders exactly one presized image.
        assertEquals(1, views(view("c-home-hero"), PresizedImageView.class).size());
        assertTrue(texts(view("c-home-welcome")).contains("Everything you need at work, in one place: benefits, events and people."));

        View menus = view("c-home-menus");
        // The top menus must be laid out as a grid, not as a list.
        assertTrue(((RecyclerView) menus.findViewById(R.id.recycler_view)).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Home|Benefits|Events|Gallery|Resources|About", texts(menus));
        tap(menus, "Events");
        assertEquals("Events", title());
        // Going back returns to home, so the carousel checked below is on screen again.
        back();

        View carousel = view("c-home-news");
        assertEquals("Open enrollment|Choose your plan by the 30th", texts(carousel));
        tapSlide(carousel, "Open enrollment");
        assertEquals("Benefits", title());
        back();

        // The carousel view is looked up again after returning, as the earlier reference may
        // belong to a rebuilt page.
        carousel = view("c-home-news");
        // Advancing the main looper clock by five seconds lets the carousel move on by itself, so
        // the next slide is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Wellness week|Walks, yoga and cooking demos", texts(carousel));
        tapSlide(carousel, "Wellness week");
        Intent tab = started();
        // EXTRA_SESSION marks a Custom Tabs intent, so this slide's external link opens in a
        // custom tab rather than a plain view intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://www.example.org/wellness", tab.getDataString());
    }

    /** Benefits: its menu's children in a list, PageLink, File, Email, and Phone (dial or call). */
    @Test
    public void benefitsPageChildrenLinksFileEmailAndPhone() {
        startHome();
        drawer("Benefits");
        View children = view("c-benefits-children");
        assertEquals("Medical|Dental", texts(children));
        tap(children, "Dental");
        assertEquals("Dental", title());
        back();
        tap(view("c-benefits-medical-link"), "Medical plans");
        assertEquals("Medical", title());
        back();

        tap(view("c-benefits-guide"), "Benefits guide (PDF)");
        // The file link is the backend base URL plus the file path, opened as the intent's data.
        assertEquals(BackendServer.BASE_URL + "files/benefits-guide.pdf", started().getDataString());

        tap(view("c-benefits-email"), "Email the benefits team");
        Intent mail = started();
        // The mail intent's data is only "mailto:"; the recipient and subject travel as extras.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("benefits@greenplains.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Benefits question", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a phone app is installed; the call permission is refused, then granted
        ComponentName phoneApp = new ComponentName("com.example.phone", "Dialer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addAction(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(phoneApp);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(phoneApp, filter);

        tap(view("c-benefits-phone"), "Benefits hotline");
        // The phone tap first asks for confirmation, and the permission request comes only after
        // confirm.
        confirm();
        PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Feeding back a refusal, as the system dialog would, makes the app fall back to
        // ACTION_DIAL, which needs no permission.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15550103000", dial.getDataString());

        // With CALL_PHONE granted, the next tap goes straight to ACTION_CALL after confirm, with
        // no permission result to deliver.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(view("c-benefits-phone"), "Benefits hotline");
        confirm();
        assertEquals(Intent.ACTION_CALL, started().getAction());
    }

    /** Medical, Events and Gallery: Video embeds, the app support mail, CalendarEvent, PointOfInterest, Image. */
    @Test
    public void videoSupportMailEventsPlacesAndImages() {
        startHome();
        drawer("Benefits");
        tap(view("c-benefits-children"), "Medical");
        WebView youtube = view("c-medical-video").findViewById(R.id.webview);
        // getLastLoadedUrl shows the embed URL the component loaded into its WebView.
        assertEquals("https://www.youtube.com/embed/aqz-KE-bpKQ?fs=1", shadowOf(youtube).getLastLoadedUrl());

        tap(view("c-medical-support"), "App support");
        // App support also asks for confirmation first. Its mail body comes filled with name,
        // employer and issue lines.
        confirm();
        Intent mail = started();
        assertEquals("Green Plains App Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Full name: John Smith\nEmployer: Green Plains\n") && body.contains("Issue: I can't sign in\n"));

        // A zone whose daylight saving starts in 2030: the picnic (summer 2030) is at UTC-5, now at UTC-6.
        TimeZone zone = TimeZone.getDefault();
        // The raw offset is -6 h (-21,600,000 ms). Daylight saving runs from 02:00 on the first
        // Sunday on or after 8 March to 02:00 on the first Sunday on or after 1 November.
        // setStartYear(2030) turns daylight saving off for earlier years, so the offset now is -6
        // h while a June 2030 date is at -5 h.
        SimpleTimeZone prairie = new SimpleTimeZone(-6 * 3600 * 1000, "Prairie", Calendar.MARCH, 8, -Calendar.SUNDAY,
                2 * 3600 * 1000, Calendar.NOVEMBER, 1, -Calendar.SUNDAY, 2 * 3600 * 1000);
        prairie.setStartYear(2030);
        TimeZone.setDefault(prairie);
        // The JVM-wide default zone is swapped only around the page switch and the tap. The
        // finally block restores it even on failure, so later tests do not run in this zone.
        try {
            drawer("Events");
            tap(view("c-events-picnic"), "Summer picnic");
        } finally {
            TimeZone.setDefault(zone);
        }
        // The event intent was built during the tap, so its times reflect the zone that was in
        // effect then.
        Intent event = started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Summer picnic", event.getStringExtra(CalendarContract.Events.TITLE));
        assertFalse(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        // The expected instants use the June 2030 offset of -5 h; applying today's -6 h instead
        // would put both an hour later, at 18:00 and 21:00 UTC.
        assertEquals(Instant.parse("2030-06-20T17:00:00Z").toEpochMilli(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2030-06-20T20:00:00Z").toEpochMilli(), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        tap(view("c-events-hq"), "Picnic at headquarters");
        // The geo: URI gives the coordinates both as the position and in the query, with the
        // address URL-encoded as the label: a space becomes %20 and a comma becomes %2C.
        assertEquals("geo:40.8136,-96.7026?q=40.8136,-96.7026(100%20Prairie%20Way%2C%20Lincoln%2C%20NE%2068508)", started().getDataString());

        drawer("Gallery");
        // the caption comes with the picture
        waitUntil(() -> texts(view("c-gallery-team")).equals("Our team at the 2029 picnic"));
        WebView vimeo = view("c-gallery-video").findViewById(R.id.webview);
        assertEquals("https://player.vimeo.com/video/76979871?api=1", shadowOf(vimeo).getLastLoadedUrl());

        // a channel's link to the same video embeds it too
        Video video = new Video();
        video.fields.video_url = "https://vimeo.com/channels/staffpicks/76979871";
        VideoFragment channel = VideoFragment.newInstance(video);
        // commitNow adds the fragment synchronously and without a container, so its view exists on
        // the next line.
        home.getSupportFragmentManager().beginTransaction().add(channel, "channel").commitNow();
        vimeo = channel.getView().findViewById(R.id.webview);
        // The channel link yields the same player URL as the direct link above, since both end in
        // the same video number.
        assertEquals("https://player.vimeo.com/video/76979871?api=1", shadowOf(vimeo).getLastLoadedUrl());
    }

    /** Collections read without a presentation are neither list nor grid; a Hero without its component is left out. */
    @Test
    public void collectionsWithoutPresentationAndHeroWithoutComponent() {
        GsonHelper gson = GsonHelper.getInstance();
        // GsonHelper picks the Component subclass from the "key" field, which makes the casts
        // valid. Neither JSON object has a presentation.
        ChildrenCollection children = (ChildrenCollection) gson.getObjectFromJson("{\"key\": \"ChildrenCollection\", \"name\": \"c\"}", Component.class);
        LinkCollection links = (LinkCollection) gson.getObjectFromJson("{\"key\": \"LinkCollection\", \"name\": \"l\"}", Component.class);
        // Without a presentation, neither isList nor isGrid holds for either collection type.
        assertFalse(children.isList() || children.isGrid() || links.isList() || links.isGrid());
        // A Hero read with only a key and a name reports no required data, which is how a page
        // leaves it out.
        assertFalse(gson.getObjectFromJson("{\"key\": \"Hero\", \"name\": \"h\"}", Component.class).hasRequiredData());
    }

    /**
     * Resources: a ComponentCollection (its components kept once when the screen is recreated),
     * LinkCollections, its menu's children in a grid, an unknown component; Contact us shows HTML.
     */
    @Test
    public void resourcesCollectionsUnknownComponentAndHtml() {
        startHome();
        drawer("Resources");
        // The quick-links collection shows its title and then each link's text, with some links
        // also showing a second line.
        assertEquals("Quick links|Wellness|https://www.example.org/wellness|Events|IT help desk|+1 (555) 010-4000",
                texts(view("c-coll-quick")));
        tap(view("c-coll-quick"), "Wellness");
        assertEquals("https://www.example.org/wellness", started().getDataString());
        // The weather entry shows its title followed by the generic error string.
        assertEquals("Weather|" + home.getString(R.string.error_generic), texts(view("c-coll-weather")));

        View grid = view("c-coll-grid");
        assertEquals("Benefits portal|Gallery|Company news", texts(grid));
        tap(grid, "Company news");
        assertEquals("https://news.example.com", started().getDataString());
        tap(grid, "Gallery");
        assertEquals("Gallery", title());
        back();

        assertEquals("Pay stubs|Contact us", texts(view("c-coll-list")));
        tap(view("c-coll-children"), "Contact us");
        assertEquals("Contact us", title());
        assertEquals("Office hours\nMonday to Friday, 8am to 5pm", texts(view("c-contact-hours")));
        back();

        // recreate rebuilds the activity, so home must be read from the controller again; the old
        // instance is destroyed.
        controller.recreate();
        home = controller.get();
        idle();
        // The quick collection holds three components. Three child fragments after recreation
        // means they were restored once and not added again on top of the restored ones.
        assertEquals(3, component("c-coll-quick").getChildFragmentManager().getFragments().size());
    }
}
