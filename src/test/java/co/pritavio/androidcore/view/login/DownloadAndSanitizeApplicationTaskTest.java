/*
 * Runs DownloadAndSanitizeApplicationTask on a backend application file for a user of given
 * groups, or as a guest, and checks what the sanitised Application keeps. download stores a user
 * with those groups, points an ApplicationVersion at the file, runs the task to its end and reads
 * the stored application back. menus and ids flatten menu trees and component lists into strings,
 * so a single assertion compares a whole structure in order.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.user.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.BackendServer;

/** The sanitiser keeps the menus and components the user's groups may see, and the mobile ones. */
public class DownloadAndSanitizeApplicationTaskTest extends AppTestBase {

    /** Downloads the stand-in's greenplains application for a user of these groups (or a guest). */
    private Application download(boolean guest, String... groups) throws Exception {
        // The task is given only the context and the guest flag, so the groups reach it through
        // the stored user.
        User user = new User();
        user.group_ids = Arrays.asList(groups);
        prefs().setUser(user);
        ApplicationVersion version = new ApplicationVersion();
        version.version = 7;
        version.url = BackendServer.BASE_URL + "content/application/greenplains.json";
        // get() blocks until the task is done, so the application is stored before it is read
        // back.
        new DownloadAndSanitizeApplicationTask(RuntimeEnvironment.getApplication(), guest).execute(version).get();
        return prefs().getApplication();
    }

    /** "menu-id:page" each, children in brackets. */
    private static String menus(List<Menu> menus) {
        List<String> shown = new ArrayList<>();
        for (Menu m : menus) {
            // A menu with children prints them in brackets after itself, e.g.
            // "menu-benefits:benefits[menu-medical:medical, menu-dental:dental]". List.toString
            // adds the outer brackets and the ", " separators.
            shown.add(m.id + ":" + m.page + (m.children.isEmpty() ? "" : menus(m.children)));
        }
        return shown.toString();
    }

    private static String ids(List<Component> components) {
        List<String> ids = new ArrayList<>();
        for (Component c : components) {
            ids.add(c.id);
        }
        return ids.toString();
    }

    private static PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void menusAndComponentsFollowTheUsersGroupsAndDisplay() throws Exception {
        Application employee = download(false, "employees", "benefits_eligible");
        assertEquals("[menu-home:home, menu-benefits:benefits[menu-medical:medical, menu-dental:dental], menu-events:events,"
                + " menu-gallery:gallery, menu-resources:collections[menu-contact:contact], menu-about:about]", menus(employee.structures));
        // Without the managers group, the managers menu is gone from both the tree and
        // structureMap.
        assertFalse(employee.structureMap.containsKey("menu-managers"));
        // pages stay, only menus lead to them or not
        assertTrue(employee.pageMap.containsKey("managers"));
        // the managers' tip (group) and the web banner (display "web") go, also inside collections
        assertEquals("[c-home-hero, c-home-welcome, c-home-menus, c-home-news, c-home-portal]", ids(employee.pageMap.get("home").components));
        List<Component> resources = employee.pageMap.get("collections").components;
        // Filtering reaches inside collections: the nested components of the first resource entry
        // and the links of the second are filtered as well.
        assertEquals("[c-coll-quick-wellness, c-coll-quick-events, c-coll-quick-it]", ids(((ComponentCollection) resources.get(0)).fields.components));
        assertEquals("[c-coll-grid-portal, c-coll-grid-gallery, c-coll-grid-news]", ids(((LinkCollection) resources.get(1)).fields.links));
        assertEquals("#cc6622", employee.structureMap.get("menu-benefits").color);
        // The home page follows menu-home's page: "home" for this user, "home-managers" for the
        // manager below.
        assertEquals("home", prefs().getHomePage().id);

        Application manager = download(false, "employees", "managers");
        // The managers group adds menu-benefits-admin under benefits and a top-level managers
        // menu, and re-points home. Dental is absent, as this user lacks benefits_eligible.
        assertEquals("[menu-home:home-managers, menu-benefits:benefits[menu-medical:medical, menu-benefits-admin:managers],"
                + " menu-events:events, menu-gallery:gallery, menu-resources:collections[menu-contact:contact],"
                + " menu-managers:managers, menu-about:about]", menus(manager.structures));
        assertTrue(ids(manager.pageMap.get("home").components).contains("c-home-manager-tip"));
        assertEquals("home-managers", prefs().getHomePage().id);

        // a guest is of the group guest_users, whatever the stored user
        Application guest = download(true, "employees");
        // The guest gets only four top-level menus and loses the portal component on home, even
        // though the stored user is in employees.
        assertEquals("[menu-home:home, menu-events:events, menu-gallery:gallery, menu-about:about]", menus(guest.structures));
        assertFalse(ids(guest.pageMap.get("home").components).contains("c-home-portal"));
    }
}
