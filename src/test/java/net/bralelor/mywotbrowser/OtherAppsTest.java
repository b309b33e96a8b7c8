/*
 * Checks where a link ends up when other installed apps can view it. An app that claims the link's
 * host gets it through TATManageAppsActivity. When no such app exists, the link stays in the tab.
 * A non-web scheme lists every app that takes it. Apps are faked through Robolectric's package
 * manager with one VIEW filter each, and the setup adds an app that takes any http or https link.
 * Each test opens the browser against a ReplacementServer, then checks the intent the browser
 * started and drives the chooser built from it.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.TATManageAppsActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATRatings;
import net.bralelor.mywotbrowser.sqlite.TATRatingsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links that other installed apps handle are handed to them (TATLaunchApp, TATManageAppsActivity). */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    @Before
    public void setUp() throws Exception {
        Browser.resetStatics();
        // A browser that opens every web link: never offered, since it is no better than this one.
        install("org.example.browser", null, "http", "https");
    }

    /** Installs an app whose activity views links of the schemes (and host, when given). */
    private static void install(String packageName, String host, String... schemes) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(pm).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // Without a host the filter matches every address of its schemes. With one, it matches
        // only that host, on any port since the port is null.
        if (host != null) {
            filter.addDataAuthority(host, null);
        }
        shadowOf(pm).addIntentFilterForActivity(viewer, filter);
    }

    /** Opens the link with a good reputation cached for its site (the lookup needs no service). */
    private static WebViewActivity open(String url, String domain) throws Exception {
        // A rating row for the domain is written first, so the page opens with a cached
        // reputation.
        new TATRatingsDAO(RuntimeEnvironment.getApplication(), TATSqlite.getInstance(
                RuntimeEnvironment.getApplication(), "tap_and_trust", null, 7).open())
                .insertDomain(new TATRatings(domain, 90, 90, 80, 80, "", ""));
        WebViewActivity browser;
        // The server lives only while the browser starts. try-with-resources closes it before the
        // test goes on.
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.start(server, url);
        }
        return browser;
    }

    private static TATManageAppsActivity chooser(Intent intent) {
        // Fails unless the browser's intent targets TATManageAppsActivity. setup() then takes that
        // activity through creation to resumed.
        assertEquals(TATManageAppsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TATManageAppsActivity.class, intent).setup().get();
    }

    private static void assertOpened(Activity from, String packageName, String url) {
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(packageName, opened.getPackage());
        assertEquals(url, opened.getDataString());
        // The chooser must also finish itself after handing the link over.
        assertTrue(from.isFinishing());
    }

    @Test
    public void linkOneAppHandlesOpensInIt() throws Exception {
        install("org.example.maps", "maps.example", "https");

        // The maps app is the only one whose filter names maps.example. The browser hands the link
        // to the chooser, with the URL in the intent_url extra.
        Intent handOver = shadowOf(open("https://maps.example/place/7", "maps.example")).getNextStartedActivity();

        assertEquals("https://maps.example/place/7", handOver.getStringExtra("intent_url"));
        assertOpened(chooser(handOver), "org.example.maps", "https://maps.example/place/7");
    }

    @Test
    public void linkNoOtherAppHandlesLoadsInTheTab() throws Exception {
        WebViewActivity browser = open("https://news.example/today", "news.example");
        // With only the generic browser able to view it, nothing is started and the address stays
        // in the search field.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals("https://news.example/today", ((TextView) browser.findViewById(R.id.searchfield)).getText().toString());
    }

    @Test
    public void nonWebLinkGoesToTheListOfApps() throws Exception {
        install("org.example.mail", null, "mailto");
        install("org.example.webmail", null, "mailto");
        // Its label is styled text, as a label resource may be.
        SpannableString label = new SpannableString("Webmail");
        // Bold covers the first three characters. The name shown must still compare equal to the
        // plain text Webmail.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("org.example.webmail").applicationInfo.nonLocalizedLabel = label;
        WebViewActivity browser;
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/contact");
        }

        String link = "mailto:team@example.com";
        // true means the tab does not load the mailto link itself.
        assertTrue(shadowOf(Browser.currentTab(browser)).getWebViewClient()
                .shouldOverrideUrlLoading(Browser.currentTab(browser), link));

        TATManageAppsActivity apps = chooser(shadowOf(browser).getNextStartedActivity());
        ListView list = apps.findViewById(R.id.lv_browser_prompt);
        // Both mail apps are listed. The generic browser's filter has no mailto scheme.
        assertEquals(2, list.getCount());
        // Measuring and laying out the list creates its child rows, which getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        // The order of the two rows is not fixed, so the webmail row is found by its package name.
        int webmail = "org.example.webmail".equals(((TextView) list.getChildAt(0)
                .findViewById(R.id.browser_packageName)).getText().toString()) ? 0 : 1;
        assertEquals("Webmail", ((TextView) list.getChildAt(webmail).findViewById(R.id.browser_name)).getText().toString());
        shadowOf(list).performItemClick(webmail);
        assertOpened(apps, "org.example.webmail", link);
    }
}
