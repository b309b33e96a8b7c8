/*
 * Opens the Settings screen from the browser's popup menu against a ReplacementServer, then flips
 * switches or picks spinner and pager entries. It checks each change where the app applies it: the
 * WebSettings of open and new tabs, request interception, browser views and static flags, stored
 * preferences, URLs the tab loads and the intents started. Each test opens the browser through
 * PageScriptsTest.open. The settings activity is built alongside the running browser, so the
 * browser shows the changes without a restart. Every test gets a new server, which is closed
 * afterwards.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen opened from the browser's menu: the browser settings page (its settings
 * reach the code that reads them, open tabs follow at once), the About page, and the menu's
 * desktop user-agent switch.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsTest {

    /**
     * Created fresh in setUp and closed in tearDown, so each test has its own server.
     */
    private ReplacementServer server;
    private WebViewActivity browser;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The popup menu is a static of WebViewActivity, so its items are found through the class and
     * not through the browser field.
     */
    private static View menu(int id) {
        return WebViewActivity.popupWindow.getContentView().findViewById(id);
    }

    /** Opens a screen from the browser's menu. */
    private Activity openFromMenu(int item) throws Exception {
        // Under Robolectric the click only records the intent; Browser.start then creates that
        // activity and takes it through create, start and resume.
        menu(item).performClick();
        return Browser.start(shadowOf(browser).getNextStartedActivity());
    }

    private static void click(Activity screen, int id) {
        // Idling after each click lets any work the click posted run before the next step.
        screen.findViewById(id).performClick();
        Browser.idle();
    }

    private WebView newTab() {
        // The new-tab button makes the new tab the shown one, which is the view currentTab
        // returns.
        browser.findViewById(R.id.new_horizontal_tab).performClick();
        Browser.idle();
        return Browser.currentTab(browser);
    }

    @Test
    public void pageSettingsActOnOpenTabsAtOnceAndOnNewTabs() throws Exception {
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        WebView tab = Browser.currentTab(browser);
        Activity settings = openFromMenu(R.id.menu_settings);
        click(settings, R.id.sp_disable_javascript_switch);
        click(settings, R.id.sp_disable_javascript_redirect_switch);
        click(settings, R.id.sp_save_data_form_switch);
        click(settings, R.id.sp_dom_storage_switch);
        click(settings, R.id.sp_block_third_cookies_switch);

        // The tab opened before the changes and a tab made after them must end with the same
        // settings, so both the open tab and new ones follow the switches.
        for (WebView view : new WebView[] {tab, newTab()}) {
            WebSettings page = view.getSettings();
            assertFalse(page.getJavaScriptEnabled());
            assertTrue(page.getJavaScriptCanOpenWindowsAutomatically());
            assertFalse(page.getSaveFormData());
            assertFalse(page.getDomStorageEnabled());
        }
        // Read only when a tab is made (the cookie manager here keeps no per-view setting).
        assertFalse(PageScriptsTest.prefs().getBoolean("sp_block_third_cookies", true));

        // A second click turns scripts back on in the open tab, so the switch is applied in both
        // directions.
        click(settings, R.id.sp_disable_javascript_switch);
        assertTrue(tab.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void otherSwitchesReachTheCodeThatReadsThem() throws Exception {
        browser = PageScriptsTest.open(server, "http://news.example/", true);
        TATWebView tab = (TATWebView) Browser.currentTab(browser);
        // The blocked-host list is a public static of TATWebViewClient. It is set directly so that
        // tracker.example is on it without running a hosts update.
        TATWebViewClient.hpHostDomainsAsList = Collections.singletonList("tracker.example");
        // A non-null WebResourceResponse means the client answers the request itself instead of
        // letting it load. After the tracking switch it returns null.
        assertNotNull(Browser.requestResource(tab, "https://tracker.example/t.js"));

        Activity settings = openFromMenu(R.id.menu_settings);
        click(settings, R.id.sp_tracking_switch);
        click(settings, R.id.sp_chromecast_switch);
        click(settings, R.id.sp_text_reflow_switch);
        click(settings, R.id.sp_redirect_linkis_switch);
        click(settings, R.id.sp_hide_toolbar_switch);
        click(settings, R.id.sp_other_apps_switch);
        click(settings, R.id.sp_clear_exit_switch);

        assertNull(Browser.requestResource(tab, "https://tracker.example/t.js"));
        // The Chromecast switch hides the media route button and clears WebViewActivity's static
        // flag.
        assertEquals(View.GONE, browser.findViewById(R.id.media_route_button).getVisibility());
        assertFalse(WebViewActivity.chromecastEnabled);
        // The page gets meta.js but no text reflow, and only the HTML call.
        tab.loadUrl("http://news.example/2");
        Browser.playPage(tab);
        // The script is looked for in base64 form inside the last loaded URL, where the injected
        // javascript: URL carries it.
        assertTrue(shadowOf(tab).getLastLoadedUrl().contains(PageScriptsTest.base64("meta.js")));
        assertEquals("getHTMLJS()", shadowOf(tab).getLastEvaluatedJavascript());
        // Read when used: scrolling (PageEventsTest) and safe sites (reputation check).
        assertFalse(PageScriptsTest.prefs().getBoolean("sp_hide_toolbar", true));
        assertFalse(PageScriptsTest.prefs().getBoolean("sp_other_apps", true));

        // Exit clears the tab's cache and history.
        menu(R.id.menu_exit).performClick();
        assertTrue(shadowOf(tab).wasClearCacheCalled());
        assertTrue(shadowOf(tab).wasClearHistoryCalled());
    }

    @Test
    public void searchEngineAndStartPage() throws Exception {
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        Activity settings = openFromMenu(R.id.menu_settings);
        ((Spinner) settings.findViewById(R.id.sp_search_engine_spinner)).setSelection(1);
        ((EditText) settings.findViewById(R.id.sp_start_page_edit)).setText("http://home.example/");
        // Spinner selection and text changes are handled through callbacks, which idling lets run
        // before the new tab and the search.
        Browser.idle();

        // A new tab opens the start page typed above.
        assertEquals("http://home.example/", shadowOf(newTab()).getLastLoadedUrl());
        EditText search = browser.findViewById(R.id.searchfield);
        search.setText("cats and dogs");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Selection 1 of the engine spinner is expected to give DuckDuckGo, whose query URL
        // encodes spaces as +.
        assertEquals("https://duckduckgo.com/?q=cats+and+dogs", shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());

        // With the default-engine switch clicked, a new tab opens the engine's empty query URL
        // instead of the start page.
        click(settings, R.id.sp_search_engine_default_switch);
        assertEquals("https://duckduckgo.com/?q=", shadowOf(newTab()).getLastLoadedUrl());
    }

    @Test
    public void darkThemeReachesScreensTheBarAndPages() throws Exception {
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        WebView tab = Browser.currentTab(browser);
        Activity settings = openFromMenu(R.id.menu_settings);
        ((Spinner) settings.findViewById(R.id.sp_app_theme_spinner)).setSelection(1);
        Browser.idle();
        // Selection 1 of the theme spinner is stored as the string DARK.
        assertEquals("DARK", PageScriptsTest.prefs().getString("sp_app_theme", null));

        // The theme check is made after onResume, which is called by hand because the settings
        // screen is never closed in this test.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        assertEquals(R.drawable.shape_action_bar_dark,
                shadowOf(browser.findViewById(R.id.bar_container).getBackground()).getCreatedFromResId());
        TypedValue accent = new TypedValue();
        // A screen opened after the change has to resolve teal as its accent colour.
        openFromMenu(R.id.menu_history).getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(browser.getResources().getColor(R.color.teal), accent.data);
        tab.loadUrl("http://news.example/2");
        Browser.playPage(tab);
        // The last loaded URL has to mention text/css, which shows the style for the dark theme
        // reached the page.
        assertTrue(shadowOf(tab).getLastLoadedUrl().contains("text/css"));
    }

    @Test
    public void aboutLinksOpenInTheTabAndButtonsStartTheirApps() throws Exception {
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        WebView tab = Browser.currentTab(browser);
        Activity settings = openFromMenu(R.id.menu_settings);
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(2);
        Browser.idle();

        click(settings, R.id.button_contact);
        // Contact and share go through a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        click(settings, R.id.button_share);
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=net.bralelor.mywotbrowser"));
        click(settings, R.id.button_rate);
        // Rate starts the store URI directly, with no chooser around it.
        assertEquals("market://details?id=net.bralelor.mywotbrowser",
                shadowOf(settings).getNextStartedActivity().getDataString());

        click(settings, R.id.logo_wot_site);
        // A site logo finishes Settings and loads the site in the browser's current tab.
        assertTrue(settings.isFinishing());
        assertEquals("https://www.mywot.com", shadowOf(tab).getLastLoadedUrl());
        // Settings is opened again because the logo click finished it.
        settings = openFromMenu(R.id.menu_settings);
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(2);
        Browser.idle();
        click(settings, R.id.logo_hphosts);
        assertEquals("http://www.hosts-file.net/", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void menuDesktopUserAgentSwitchIsAppliedRememberedAndReloads() throws Exception {
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        TATWebView tab = (TATWebView) Browser.currentTab(browser);
        String nativeAgent = tab.getSettings().getUserAgentString();
        // A successful load is played so that the tab's client callbacks have run. The tab's
        // current URL is then cleared, so the check after the switch shows the reload set it
        // again.
        shadowOf(tab).performSuccessfulPageLoadClientCallbacks();
        tab.setCurrentUrl(null);

        menu(R.id.menu_user_agent).performClick();
        Browser.idle();
        String desktop = tab.getSettings().getUserAgentString();
        // The desktop agent is recognised by its Windows NT platform token.
        assertTrue(desktop.contains("Windows NT"));
        assertEquals("http://news.example/", tab.getCurrentUrl());
        // Tabs made after the switch start with the desktop agent too.
        assertEquals(desktop, newTab().getSettings().getUserAgentString());

        menu(R.id.menu_user_agent).performClick();
        // A second click switches back, and the native agent is what is stored under sp_userAgent.
        assertEquals(nativeAgent, PageScriptsTest.prefs().getString("sp_userAgent", null));
    }
}
