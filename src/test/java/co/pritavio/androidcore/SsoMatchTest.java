/*
 * Checks PreferenceHelper's SSO matching against two stored entries whose urls overlap, and its
 * link-bundle helpers on a parsed Page. sso() builds an SSO with only id and urls set. prefs()
 * returns the singleton that AppTestBase has just reset, which is why the first lookup finds
 * nothing.
 */
package co.pritavio.androidcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.SSO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rule SSO links rest on: which stored SSO a link matches (PreferenceHelper.matchSSO). */
public class SsoMatchTest extends AppTestBase {

    private static SSO sso(String id, String... urls) {
        SSO sso = new SSO();
        sso.id = id;
        sso.urls = Arrays.asList(urls);
        return sso;
    }

    /** The first stored SSO with a url the link contains wins, and says which url matched. */
    private static PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void matchSsoBySubstringInStoredOrder() {
        assertNull(prefs().matchSSO("https://benefits.example.com/portal"));
        prefs().saveSSOList(Arrays.asList(sso("a", "https://a.example.com", "https://benefits.example.com/portal"),
                sso("b", "https://benefits.example.com")));
        // Urls of both entries occur in this link. a wins because it is stored first, and the url
        // that matched is its second one, so selectedIndex is 1.
        SSO match = prefs().matchSSO("https://benefits.example.com/portal/plans");
        assertEquals("a", match.id);
        assertEquals(1, match.selectedIndex);
        // Only b's url occurs in this link, and it is b's only url, so selectedIndex is 0.
        match = prefs().matchSSO("https://benefits.example.com/claims");
        assertEquals("b", match.id);
        assertEquals(0, match.selectedIndex);
        // No stored url occurs in an example.org link.
        assertNull(prefs().matchSSO("https://www.example.org/wellness"));

        // Links without a url are passed over (the first Link never makes a bundle)
        Page page = GsonHelper.getInstance().getObjectFromJson("{\"components\": [{\"key\": \"Link\", \"name\": \"a\"},"
                + " {\"key\": \"Link\", \"name\": \"b\"}, {\"key\": \"Link\", \"name\": \"c\", \"fields\": {\"url\": \"https://c.example.com\"}}]}", Page.class);
        // Of three Link components only c has fields with a url, so one bundle results.
        assertEquals(1, prefs().getAllLinkBundlesForPage(page).size());
        // The first link on the page is also c's, since the url-less Links are skipped.
        assertEquals("https://c.example.com", prefs().getFirstLinkOnPage(page).toString());
    }
}
