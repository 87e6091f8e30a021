package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DownloadAndSanitizeApplicationTask to fetch an Application definition, sanitize and store.
 */
public class DownloadAndSanitizeApplicationTask extends AsyncTask<ApplicationVersion, Void, Void> {
    private static final String TAG = DownloadAndSanitizeApplicationTask.class.getName();
    private final PreferenceHelper mPrefs;
    /**
     * When true, visibility is checked against the single group "guest_users" instead of the
     * stored user's group ids.
     */
    private final boolean mGuestApp;

    public DownloadAndSanitizeApplicationTask(Context context, boolean guestApp) {
        mPrefs = PreferenceHelper.getInstance(context);
        mGuestApp = guestApp;
    }

    /**
     * download the Application JSON text from the ApplicationVersion's URL.
     * @param applicationVersion the params
     * @return null
     */
    @Override
    protected Void doInBackground(ApplicationVersion... applicationVersion) {
        String json = null;

        // Only the first version is used, so at least one must be passed.
        final ApplicationVersion version = applicationVersion[0];

        try {
            URL url = new URL(version.url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                StringBuilder sb = new StringBuilder();
                char[] cbuf = new char[1024];
                int c;
                while ((c = reader.read(cbuf)) != -1) {
                    sb.append(cbuf, 0, c);
                }
                json = sb.toString();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        if (!TextUtils.isEmpty(json)) {
            Log.d(TAG, "Got application: " + json);

            final Application application = GsonHelper.getInstance()
                    .getObjectFromJson(json, Application.class);
            // Version, hash and application are stored only after a successful parse, so the
            // stored version and hash always come with a saved application.
            if (application != null) {
                sanitizeApplication(application);

                // store application definition now
                mPrefs.setApplicationVersion(version.version);
                mPrefs.setUserApplicationHash(version.hash);
                mPrefs.setApplication(application);
            }
        } else {
            Log.e(TAG, "ApplicationVersion json was empty");
        }

        return null;
    }

    /**
     * iterate through the menus, components and other items and trim them down.
     * Items are kept when their groups overlap the user's groups; each menu is pointed
     * at the first of its pages the user may see.
     * @param application the JSON definition to sanitize
     */
    private void sanitizeApplication(Application application) {
        // first check the pages and build our look-up map
        application.pageMap = sanitizePages(application.pages);

        // now check the menus, dropping any that have no page visible to the user
        application.structureMap = new HashMap<>();
        // Pages must be sanitized first, because menus resolve their page ids through pageMap.
        sanitizeMenus(application, application.structures);

        // now set the color attrs
        application.theme.primary_color = sanitizeHexColor(application.theme.primary_color);
        application.theme.secondary_color = sanitizeHexColor(application.theme.secondary_color);
        application.theme.tertiary_color = sanitizeHexColor(application.theme.tertiary_color);
    }

    private void sanitizeMenus(Application application, List<Menu> menus) {
        // For a non-guest app, mPrefs.getUser() must return a stored user.
        List<String> userGroups = mGuestApp ? Arrays.asList("guest_users")
                : mPrefs.getUser().group_ids;

        Iterator<Menu> menuIterator = menus.iterator();

        while (menuIterator.hasNext()) {
            final Menu menu = menuIterator.next();

            // The first listed page that exists in pageMap and shares a group with the user, or
            // has "all", wins. For example, pages [p1, p2] with groups ["admins"] and ["all"] give
            // a "staff" user menu.page = "p2".
            for (String pageId : menu.pages) {
                final Page page = application.pageMap.get(pageId);

                if (page == null) {
                    continue;
                }

                List<String> commonGroups = new ArrayList<>(page.groups);
                commonGroups.retainAll(userGroups);

                if (!commonGroups.isEmpty() ||
                    page.groups.contains("all")) {
                    menu.page = page.id;
                    break;
                }
            }

            // A menu with no page left is removed together with its children; kept menus are
            // registered and their children checked the same way.
            if (TextUtils.isEmpty(menu.page)) {
                menuIterator.remove();
            } else {
                // now update the colors
                menu.color = sanitizeHexColor(menu.color);
                application.structureMap.put(menu.id, menu);
                sanitizeMenus(application, menu.children);
            }
        }
    }

    /**
     * Sanitize the pages and components.
     * @param pages list of pages to sanitize
     * @return a Map of sanitized pages
     */
    private Map<String, Page> sanitizePages(List<Page> pages) {
        Map<String, Page> pageMap = new HashMap<>();

        for (Page page : pages) {
            if (page.theme != null) {
                page.theme.primary_color = sanitizeHexColor(page.theme.primary_color);
            }

            // sanitize components
            page.components = sanitizeComponents(page.components);
            // Pages are not filtered by group, only their components. A duplicate id keeps the
            // last page.
            pageMap.put(page.id, page);
        }

        return pageMap;
    }

    /**
     * Validate that the user belongs to the correct group and display that item applies to all users or mobile.
     * If valid, then check containing items as well.
     * @param components list of components to validate
     * @return the same list, sanitized in place
     */
    private List<Component> sanitizeComponents(List<Component> components) {
        final List<String> userGroups = mGuestApp ? Arrays.asList("guest_users")
                : mPrefs.getUser().group_ids;

        Iterator<Component> iterator = components.iterator();
        while (iterator.hasNext()) {
            final Component component = iterator.next();

            // A null or empty group list, or one containing "", means everyone may see the
            // component. Unlike pages, "all" is not special here.
            boolean allowAll = component.groups == null ||
                    component.groups.isEmpty() ||
                    component.groups.contains("");

            // determine if the component is within the same group
            List<String> commonGroups = component.groups != null
                    ? new ArrayList<>(component.groups) : new ArrayList<String>();
            commonGroups.retainAll(userGroups);

            if (commonGroups.isEmpty() && !allowAll) {
                iterator.remove();
                continue;
            }

            // A null or empty display, "all" or "mobile" keeps the component; any other value
            // drops it.
            if (!TextUtils.isEmpty(component.display) && !component.display.equals("all") && !component.display.equals("mobile")) {
                iterator.remove();
                continue;
            }

            // if this is a ComponentCollection, then sanitize the underlying stuff
            if (component instanceof ComponentCollection) {
                ComponentCollection collection = (ComponentCollection)component;
                collection.fields.components = sanitizeComponents(collection.fields.components);
            } else if (component instanceof LinkCollection) {
                LinkCollection collection = (LinkCollection)component;
                collection.fields.links = sanitizeComponents(collection.fields.links);
            }
        }

        return components;
    }

    /**
     * Sanitize the hex color from a shortened 3 character value to a full 6 value.
     * @param colorHex the color hex to sanitize
     * @return the input unchanged when nothing to do, otherwise, a full 6 value.
     */
    private String sanitizeHexColor(String colorHex) {
        // Only 4-character values are expanded: "#abc" becomes "#aabbcc". The first character is
        // replaced by '#' without being checked; null and other lengths are returned unchanged.
        if (colorHex != null && colorHex.length() == 4) {
            return "#" +
                    colorHex.charAt(1) +
                    colorHex.charAt(1) +
                    colorHex.charAt(2) +
                    colorHex.charAt(2) +
                    colorHex.charAt(3) +
                    colorHex.charAt(3);
        } else {
            return colorHex;
        }
    }
}
