/*
 * Tests the script-domain section of the rating screen and the JavaScript console screen, all on
 * one tab of example.com. setUp puts two tracker hosts in the client's static host list and
 * requests one script from each through the tab. Each request gets a text/javascript response
 * instead of the script, and the rating screen later lists the two hosts. The per-domain switches
 * and the allow-all button write whitelist rows that the tests read back through
 * TATWhiteListScriptDAO. The console test gives the chrome client messages of four levels and
 * reads each tab of the console screen.
 */
package net.bralelor.mywotbrowser;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.design.widget.TabLayout;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.TATFragmentActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.fragment.JavascriptFragment;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's script domains on the rating screen, and its JavaScript console. */
@RunWith(RobolectricTestRunner.class)
public class RatingScreenScriptsTest {

    private ReplacementServer server;
    private WebViewActivity browser;
    private WebView tab;

    /** The browser on a page of example.com, whose scripts from two tracker hosts were blocked. */
    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        browser = RatingScreen.browse(server, "http://example.com/");
        tab = Browser.currentTab(browser);
        // A static field of the client, so it must be set before the tab makes any request.
        TATWebViewClient.hpHostDomainsAsList = Arrays.asList("tracker.test", "ads.test");
        // The second URL has < and > in its query so the console test can check that it is shown
        // exactly as requested.
        for (String script : new String[] {"http://tracker.test/t.js", "http://ads.test/a.js?id=<1>"}) {
            WebResourceResponse blocked = Browser.requestResource(tab, script);
            // A blocked script still gets a response of script type rather than a failure.
            assertEquals("text/javascript", blocked.getMimeType());
        }
        // Lets the work started by the requests finish before any test opens the screen.
        Browser.idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns null when the domain has no whitelist row; the tests use that as "not whitelisted".
     */
    private TATWhiteListScript whitelisted(String domain) {
        return new TATWhiteListScriptDAO(browser, TATSqlite.db).getWOTWhiteListByDomainName(domain);
    }

    /**
     * Only rows laid out as children of the list can be reached this way.
     */
    private static SwitchCompat switchOf(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.script_switch);
    }

    @Test
    public void eachSwitchAddsOrRemovesItsDomainAndKeepsItsState() throws Exception {
        TATDisplayResultActivity screen = RatingScreen.open(browser, "example.com");
        screen.findViewById(R.id.button_domain_scripts).performClick();
        Browser.idle();
        final ListView list = screen.findViewById(R.id.script_list_item);
        // One row for each blocked host.
        assertEquals(2, list.getChildCount());
        assertEquals("tracker.test", ((TextView) list.getChildAt(0).findViewById(R.id.script_domain)).getText().toString());
        assertFalse(switchOf(list, 0).isChecked());

        switchOf(list, 0).performClick();
        // The switch's effect is awaited in the database, not in the view.
        RatingScreen.waitFor("the whitelisted domain", () -> whitelisted("tracker.test") != null);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Browser.idle();
        assertTrue(switchOf(list, 0).isChecked());
        // Whitelisting one domain leaves the other domain's switch off.
        assertFalse(switchOf(list, 1).isChecked());

        // A second click on the same switch removes the row it added.
        switchOf(list, 0).performClick();
        RatingScreen.waitFor("the removed domain", () -> whitelisted("tracker.test") == null);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Browser.idle();
        assertFalse(switchOf(list, 0).isChecked());
    }

    @Test
    public void allowAllWhitelistsTheSiteAndDisallowAllRemovesIt() throws Exception {
        TATDisplayResultActivity screen = RatingScreen.open(browser, "example.com");
        screen.findViewById(R.id.button_domain_scripts).performClick();
        Browser.idle();
        ViewGroup allowAll = screen.findViewById(R.id.script_all_domain_whitelist);
        // The label is the second child of the allow-all container.
        TextView allowAllText = (TextView) allowAll.getChildAt(1);
        assertEquals(screen.getString(R.string.allow_all), allowAllText.getText().toString());
        ListView list = screen.findViewById(R.id.script_list_item);

        allowAll.performClick();
        Browser.idle();
        assertEquals(screen.getString(R.string.disallow_all), allowAllText.getText().toString());
        // Allow all stores a row for the page's own domain with the all-subdomains flag at 1, and
        // it disables every per-domain switch.
        assertEquals(1, whitelisted("example.com").getAllSubDomains());
        assertFalse(switchOf(list, 0).isEnabled());
        assertFalse(switchOf(list, 1).isEnabled());

        allowAll.performClick();
        Browser.idle();
        assertEquals(screen.getString(R.string.allow_all), allowAllText.getText().toString());
        // Disallow all deletes that row and enables the switches again.
        assertNull(whitelisted("example.com"));
        assertTrue(switchOf(list, 0).isEnabled());
    }

    @Test
    public void consoleShowsThePageMessagesByLevelAndTheBlockedRequests() throws Exception {
        // Messages go straight to the tab's chrome client with line numbers 3 to 6, so each one
        // can be told apart in the output.
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("hello from the page", "http://example.com/", 3, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("debug details", "http://example.com/", 4, ConsoleMessage.MessageLevel.DEBUG));
        chrome.onConsoleMessage(new ConsoleMessage("deprecated call", "http://example.com/", 5, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("x is not defined", "http://example.com/", 6, ConsoleMessage.MessageLevel.ERROR));

        TATDisplayResultActivity screen = RatingScreen.open(browser, "example.com");
        screen.findViewById(R.id.button_js_console).performClick();
        // Robolectric records the started intent instead of showing the screen, so the console
        // activity is built from that intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        TATFragmentActivity console = Robolectric.buildActivity(TATFragmentActivity.class, intent).setup().get();
        Browser.idle();

        TabLayout tabs = console.findViewById(R.id.tab_layout);
        ViewPager pager = console.findViewById(R.id.pager);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            // Selecting each tab lets the pager create its fragment. instantiateItem then returns
            // the fragment already made for position i.
            tabs.getTabAt(i).select();
            Browser.idle();
            JavascriptFragment page = (JavascriptFragment) pager.getAdapter().instantiateItem(pager, i);
            assertNotNull(page.getView());
            shown[i] = ((TextView) page.getView().findViewById(R.id.javascript_content)).getText().toString();
            assertEquals(new String[] {"Log", "Info", "Warn", "Error"}[i], tabs.getTabAt(i).getText());
        }
        // The Log tab lists LOG messages and, after "Blocked:", each blocked request URL.
        assertTrue(shown[0], shown[0].contains("3 - hello from the page"));
        assertTrue(shown[0], shown[0].contains("Blocked:\nhttp://tracker.test/t.js"));
        assertTrue(shown[0], shown[0].contains("http://ads.test/a.js?id=<1>"));
        // DEBUG messages show under Info and WARNING messages under Warn, each as "number -
        // message" ending in a newline.
        assertEquals("4 - debug details\n", shown[1]);
        assertEquals("5 - deprecated call\n", shown[2]);
        // Only the Error tab puts "line " before the number.
        assertEquals("line 6 - x is not defined\n", shown[3]);
    }
}
