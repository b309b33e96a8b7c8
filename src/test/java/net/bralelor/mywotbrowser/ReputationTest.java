/*
 * Tests the reputation check made at page start against the ratings served by the
 * ReplacementServer. open() starts the browser on a URL, and visit() loads another URL in the same
 * tab and plays the engine. Both return the last activity the browser started, or null when none
 * was started, so a warning is a started TATDisplayResultActivity. Results are checked in the
 * ratings rows of the shared database, the shield icon, the tab's safe flag and the
 * WOT_BROWSER_PREF preferences. Some tests edit those rows and preferences directly to age a
 * cached rating or a temporary pass.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.TATErrorActivity;
import net.bralelor.mywotbrowser.activities.TATFragmentActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.sqlite.TATRatings;
import net.bralelor.mywotbrowser.sqlite.TATRatingsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.whitelist.WhiteListScriptAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reputation check of each page start against the replacement reputation service
 * (stubs/data/ratings.txt): ratings cache, warning screen, error screen, shield and settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReputationTest {

    private ReplacementServer server;
    /**
     * Set by open(), so each test calls open() before visit() or any helper that reads browser or
     * tab.
     */
    private WebViewActivity browser;
    private WebView tab;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Starts the browser on the URL as the start command does; returns the screen it started. */
    private Intent open(String url) throws Exception {
        browser = StartBrowser.run(server, url);
        tab = Browser.currentTab(browser);
        return lastStarted();
    }

    /** Loads the URL in the tab and plays the engine; returns the screen the browser started. */
    private Intent visit(String url) {
        tab.loadUrl(url);
        Browser.playPage(tab);
        return lastStarted();
    }

    private Intent lastStarted() {
        Intent last = null;
        // Drains the queue of started intents and keeps only the last one, so starts from an
        // earlier page never carry over into the next call.
        for (Intent i; (i = shadowOf(browser.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static boolean warning(Intent started) {
        // Compared by class name, because the intent names its target component rather than
        // holding an instance.
        return started != null && started.getComponent().getClassName().equals(TATDisplayResultActivity.class.getName());
    }

    private SQLiteDatabase db() {
        // Opens a new handle each call, with the same name and version the other tests use.
        return TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open();
    }

    private TATRatings ratings(String domain) {
        return new TATRatingsDAO(browser, db()).getWOTRatingsByDomainName(domain);
    }

    private SharedPreferences prefs() {
        return browser.getSharedPreferences("WOT_BROWSER_PREF", 0);
    }

    private static int image(Activity activity, int id) {
        // The resource id the drawable was created from shows which icon is displayed.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitUntilVisible(Activity activity, int id) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all, and does not fail by itself
        // when time runs out.
        for (int i = 0; i < 500 && activity.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            Browser.idle();
        }
    }

    @Test
    public void goodSiteFromTheStartIsRatedStoredShownByTheShieldAndGoesOnLoading() throws Exception {
        open("http://good.example/");
        // A good host starts nothing else, so the browser is still the last activity shown.
        assertEquals(browser, StartBrowser.shownLast(browser));

        TATRatings row = ratings("good.example");
        // The stored row holds trust 92 with confidence 60, child safety 90 with confidence 55,
        // trust category items "501", and no child items.
        assertEquals(Arrays.asList(92, 60, 90, 55, "501", ""), Arrays.asList(row.getTrustworthiness(),
                row.getTrustworthinessConfidence(), row.getChildSafety(), row.getChildSafetyConfidence(),
                row.getTrustworthinessItems(), row.getChildSafetyItems()));
        // A trust of 92 is drawn with the excellent icon on the shield.
        assertEquals(R.drawable.n_excellent, image(browser, R.id.wot_rating_icon_bar));
        // 1 marks the page as safe; the poor site below gets 0.
        assertEquals(1, ((TATWebView) tab).getUrlIsSafe());
        assertEquals("http://good.example/", text(browser, R.id.searchfield));
    }

    @Test
    public void poorSiteWarnsWithCirclesConfidencesAndCategoriesAndQuitCloses() throws Exception {
        Intent started = open("http://poor.example/");
        assertTrue(warning(started));
        assertEquals(0, ((TATWebView) tab).getUrlIsSafe());

        TATDisplayResultActivity warning = Browser.start(started);
        assertEquals("poor.example", text(warning, R.id.wot_title));
        assertEquals(R.drawable.n_very_poor, image(warning, R.id.wot_rating_trust));
        assertEquals(R.drawable.n_poor, image(warning, R.id.wot_rating_child));
        // Confidence is drawn as a numbered circle: 5 for trust and 3 for child safety here.
        assertEquals(R.drawable.confidence_5, image(warning, R.id.wot_number_trust));
        assertEquals(R.drawable.confidence_3, image(warning, R.id.wot_number_child));
        // Category descriptions come from string resources, so the expected text is read through
        // the activity.
        assertTrue(text(warning, R.id.wot_items_trust).contains(warning.getString(R.string.des_phishing)));
        assertTrue(text(warning, R.id.wot_items_child).contains(warning.getString(R.string.des_adulte)));

        warning.findViewById(R.id.button_quit_url).performClick();
        assertTrue(warning.isFinishing());
    }

    @Test
    public void whitelistAndValidOpenThePageForGoodAndTempAllowForFiveMinutes() throws Exception {
        TATDisplayResultActivity warning = Browser.start(open("http://poor.example/"));
        warning.findViewById(R.id.button_add_fav).performClick();
        // The valid button may show only some time after the whitelist click, so the test waits
        // for it.
        waitUntilVisible(warning, R.id.button_valid_url);
        warning.findViewById(R.id.button_valid_url).performClick();
        Browser.idle();
        assertEquals("http://poor.example/", shadowOf(tab).getLastLoadedUrl());
        // The whitelisted host starts no warning on a new visit, and the page counts as safe.
        assertNull(visit("http://poor.example/"));
        assertEquals(1, ((TATWebView) tab).getUrlIsSafe());

        warning = Browser.start(visit("http://kids.example/"));
        warning.findViewById(R.id.button_add_fav_temp).performClick();
        Browser.idle();
        // The temporary pass loads the page at once.
        assertEquals("http://kids.example/", shadowOf(tab).getLastLoadedUrl());
        assertNull(visit("http://kids.example/"));

        // Five minutes later the pass is over.
        JSONObject passes = new JSONObject(prefs().getString("tempWhitelist", "{}"));
        // Passes are stored as JSON mapping each domain to a start time in milliseconds, kept as a
        // string. Moving the time back five minutes ends the pass without waiting.
        passes.put("kids.example", String.valueOf(passes.getLong("kids.example") - TimeUnit.MINUTES.toMillis(5)));
        prefs().edit().putString("tempWhitelist", passes.toString()).commit();
        assertTrue(warning(visit("http://kids.example/")));
    }

    @Test
    public void cachedRatingIsUsedWithinItsAgeAndRefreshedUnderTheWwwTwin() throws Exception {
        open("http://good.example/");
        // Sets every stored trust to 10. A warning on the next visit then shows that the cached
        // row, not the service, decided the result.
        db().execSQL("UPDATE WOT_RATINGS SET TRUSTWORTHINESS = 10");
        assertTrue(warning(visit("http://www.good.example/")));

        // Trust confidence 60 keeps a rating 720 hours.
        Date old = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(721));
        // 721 hours is one hour past the limit, so the row is stale. The date is written in
        // MyWOTCache's own format so the check can parse it.
        db().execSQL("UPDATE WOT_RATINGS SET DATE = ?", new Object[] {new MyWOTCache(browser).dateToString(old)});
        // The stale row is fetched again, and the service's 92 starts no warning.
        assertNull(visit("http://www.good.example/"));
        TATRatings row = ratings("good.example");
        // The refreshed row is stored under the www name.
        assertEquals("www.good.example", row.getDomain());
        assertEquals(92, row.getTrustworthiness());
    }

    @Test
    public void serviceFailureAsksAndYesOpensThePageWithWotOffForFifteenMinutes() throws Exception {
        // Closing the server before the start makes the lookup fail.
        server.close();
        Intent started = open("http://good.example/");
        assertEquals(R.drawable.n_unknown_error, image(browser, R.id.wot_rating_icon_bar));

        Browser.start(started);
        // The screen started for a failed lookup is the error activity, which asks whether to open
        // the page.
        assertEquals(TATErrorActivity.class.getName(), started.getComponent().getClassName());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ask.findViewById(R.id.checkbox_remember)).setChecked(true);
        // Answering yes with "remember" checked loads the page.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Browser.idle();
        assertEquals("http://good.example/", shadowOf(tab).getLastLoadedUrl());

        Browser.playPage(tab);
        // While the check is off, the page starts nothing and counts as safe.
        assertNull(lastStarted());
        assertEquals(1, ((TATWebView) tab).getUrlIsSafe());
        // The stored value is the end of the off period. Subtracting now leaves between 14 and 15
        // minutes, a range that allows for the time the test itself takes.
        long off = prefs().getLong("default_action_api_error_time", 0) - System.currentTimeMillis();
        assertTrue(off > TimeUnit.MINUTES.toMillis(14) && off <= TimeUnit.MINUTES.toMillis(15));
    }

    @Test
    public void shieldOpensTheRatingScreenAndWithWotDisabledTheScriptDomainsOnly() throws Exception {
        open("http://good.example/");
        browser.findViewById(R.id.wot_rating_icon_bar).performClick();
        TATDisplayResultActivity screen = Browser.start(lastStarted());
        assertEquals("good.example", text(screen, R.id.wot_title));
        assertEquals(R.drawable.n_excellent, image(screen, R.id.wot_rating_trust));
        // With the check on, the rating section is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wot_layout).getVisibility());

        // With the check turned off in the settings, the shield still opens the screen but without
        // the rating section.
        prefs().edit().putBoolean("sp_disable_wot", true).commit();
        // The client's static list decides which script host gets blocked.
        TATWebViewClient.hpHostDomainsAsList = Collections.singletonList("tracker.example");
        visit("http://poor.example/");
        Browser.requestResource(tab, "http://tracker.example/t.js");
        browser.findViewById(R.id.wot_rating_icon_bar).performClick();
        screen = Browser.start(lastStarted());
        assertEquals(View.GONE, screen.findViewById(R.id.wot_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.script_list_item_container).getVisibility());
        ListView scripts = screen.findViewById(R.id.script_list_item);
        assertEquals(1, scripts.getAdapter().getCount());
        // The only listed domain is the blocked tracker host, read from the adapter's item.
        assertEquals("tracker.example", ((WhiteListScriptAction) scripts.getAdapter().getItem(0)).getDomain());
    }

    @Test
    public void myWotSettingsChangeWhatPageStartsDo() throws Exception {
        // Under the default settings fair and kids warn and an unknown host passes.
        assertTrue(warning(open("http://fair.example/")));
        assertTrue(warning(visit("http://kids.example/")));
        assertNull(visit("http://unknown.example/"));

        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_settings).performClick();
        TATFragmentActivity settings = Browser.start(lastStarted());
        ((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Browser.idle();
        ((Spinner) settings.findViewById(R.id.wot_trust_spinner)).setSelection(3); // minimum trust 40
        ((Spinner) settings.findViewById(R.id.wot_child_spinner)).setSelection(0); // child safety not checked (-1)
        // Turns on blocking of unknown hosts.
        settings.findViewById(R.id.block_unknown_sets).performClick();
        Browser.idle();

        // With minimum trust 40 and the child check off, fair and kids pass, while the unknown
        // host and poor now warn.
        assertNull(visit("http://fair.example/"));
        assertNull(visit("http://kids.example/"));
        assertTrue(warning(visit("http://unknown.example/")));
        assertTrue(warning(visit("http://poor.example/")));

        // Turns the check off entirely: even poor passes and the shield shows its warning icon.
        settings.findViewById(R.id.disable_wot_sets).performClick();
        Browser.idle();
        assertNull(visit("http://poor.example/"));
        assertEquals(R.drawable.shield_warning, image(browser, R.id.wot_rating_icon_bar));

        // Icons: a finished page gets meta.js while the switch is on, nothing once it is off.
        prefs().edit().putBoolean("sp_text_reflow", false).commit();
        visit("http://good.example/");
        // meta.js is injected in base64, so the check looks for its encoding through
        // PageScriptsTest.base64.
        assertTrue(shadowOf(tab).getLastLoadedUrl().contains(PageScriptsTest.base64("meta.js")));
        settings.findViewById(R.id.wot_icon_sets).performClick();
        Browser.idle();
        visit("http://good.example/");
        // With the icon switch off, the last load is the page itself and no script follows it.
        assertEquals("http://good.example/", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void twitterAccountIsCheckedUnderItsEncodedHostAndTitledWithItsName() throws Exception {
        // On this host the path names an account, so the rating is stored under a host built from
        // the account name and the warning is titled with that name.
        Intent started = open("https://twitter.com/scamdeals");
        assertTrue(warning(started));
        // The row for the encoded host holds trust 8, which is low enough to start the warning.
        assertEquals(8, ratings("_p_onrwc3lemvqwy4y.twitter.com").getTrustworthiness());
        assertEquals("scamdeals", text(Browser.start(started), R.id.wot_title));
    }

    @Test
    public void startCommandWithAPoorHostShowsTheWarningScreen() throws Exception {
        WebViewActivity poor = StartBrowser.run(server, "http://poor.example/");
        // Starting directly on a poor host leaves the warning screen as the last activity shown.
        assertTrue(StartBrowser.shownLast(poor) instanceof TATDisplayResultActivity);
    }
}
