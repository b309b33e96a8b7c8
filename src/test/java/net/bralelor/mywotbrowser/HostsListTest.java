/*
 * Tests the hosts list that blocks trackers: how the update service fetches and stores it when the
 * browser starts, how later checks apply only the changes or nothing, how a failed update is
 * retried, and how TATWebViewClient answers resource requests against the list. Each test starts
 * from reset statics, a fresh ReplacementServer the app is pointed at, and the app's SQLite
 * database. Helpers write a list version and a check date straight into the HPHOSTS table before
 * the browser starts, so the start sees that state. In these tests Browser.runHostsUpdate returns
 * 1 for an applied update, 0 for nothing newer and -1 for a failure.
 */
package net.bralelor.mywotbrowser;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.hphosts.HpHostsUpdateService;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;
import net.bralelor.mywotbrowser.utils.TATTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tracker blocking with the hosts list, its update service and the replacement update server. */
@RunWith(RobolectricTestRunner.class)
public class HostsListTest {

    /** stubs/data/hosts/1.txt and 3.txt, the first and the newest snapshot. */
    private static final List<String> FIRST = Arrays.asList("ads.adnetwork.example",
            "pixel.tracking.example", "beacon.analytics.example", "counter.stats.example");
    /**
     * The two snapshots share their first two hosts and differ in the last two. Applying the
     * difference therefore gives a different list from storing the whole list on top.
     */
    private static final List<String> NEWEST = Arrays.asList("ads.adnetwork.example",
            "pixel.tracking.example", "cdn.adserver.example", "metrics.telemetry.example");

    private ReplacementServer server;
    private Application app;
    private SQLiteDatabase db;
    private WebViewActivity browser;

    @Before
    public void setUp() throws Exception {
        // Statics such as TATWebViewClient.hpHostDomainsAsList and
        // WebViewActivity.countEntriesHpHosts are cleared so no test sees another's list.
        Browser.resetStatics();
        server = new ReplacementServer();
        server.pointAppHere();
        app = RuntimeEnvironment.getApplication();
        db = TATSqlite.getInstance(app, "tap_and_trust", null, 7).open();
    }

    @After
    public void tearDown() {
        // The failure test closes the first server and creates a new one, so this closes whichever
        // server the field holds last.
        server.close();
    }

    @Test
    public void firstStartFetchesTheWholeListStoresItAndSaysUpdated() throws Exception {
        // With nothing stored yet, the start must request HpHostsUpdateService.
        browser = Browser.start(Browser.launchIntent(null));
        assertEquals(HpHostsUpdateService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());

        // The first fetch stores version 3 with the four NEWEST hosts. It also loads them into the
        // in-memory list and counts them, which gives 4.
        assertEquals(Integer.valueOf(1), Browser.runHostsUpdate());
        assertStored(3, NEWEST);
        assertEquals(NEWEST, TATWebViewClient.hpHostDomainsAsList);
        assertEquals(4, WebViewActivity.countEntriesHpHosts);
        assertEquals(browser.getString(R.string.hp_host_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startTwelveHoursAfterTheLastCheckFetchesOnlyTheDifference() throws Exception {
        storeList(1, FIRST);
        // Dating the stored check 13 hours back makes the start show the update notice.
        checkedAgo(TimeUnit.HOURS.toMillis(13));
        browser = Browser.start(Browser.launchIntent(null));
        View notice = browser.findViewById(R.id.notification_container);
        assertEquals(View.VISIBLE, notice.getVisibility());

        assertEquals(Integer.valueOf(1), Browser.runHostsUpdate());
        // Version 2 was asked for: snapshot 1 -> 3 applied to the stored list (the whole list
        // would have doubled it).
        assertStored(3, NEWEST);
        assertEquals(NEWEST, TATWebViewClient.hpHostDomainsAsList);
        // The notice hides again once the update is applied.
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(browser.getString(R.string.hp_host_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkWithNothingNewerKeepsTheListAndChecksAgainInHalfAnHour() throws Exception {
        storeList(3, NEWEST);
        checkedAgo(TimeUnit.HOURS.toMillis(13));
        browser = Browser.start(Browser.launchIntent(null));

        // 0 means nothing newer than the stored version 3: the list stays unchanged, and neither a
        // notice nor a toast is shown.
        assertEquals(Integer.valueOf(0), Browser.runHostsUpdate());
        assertStored(3, NEWEST);
        assertEquals(NEWEST, TATWebViewClient.hpHostDomainsAsList);
        assertEquals(View.GONE, browser.findViewById(R.id.notification_container).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        String date = new TATHpHostsDAO(app, db).getLastVersion().getDate();
        long age = System.currentTimeMillis()
                - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        browser.getResources().getConfiguration().getLocales().get(0)).parse(date).getTime();
        // 11 * 60 + 30 = 690 minutes back, within one minute. The stored check date is set so that
        // the next check comes the half hour the test's name gives from now.
        assertTrue(Math.abs(age - TimeUnit.MINUTES.toMillis(11 * 60 + 30)) < TimeUnit.MINUTES.toMillis(1));
    }

    @Test
    public void failedUpdateOffersRetryAndAClickStartsTheServiceAgain() throws Exception {
        server.close(); // the update server is down
        browser = Browser.start(Browser.launchIntent(null));
        // With the server closed, the update fails and the retry panel shows its fixed English
        // message.
        assertEquals(Integer.valueOf(-1), Browser.runHostsUpdate());
        View failed = browser.findViewById(R.id.notification_failed_container);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals("Error during the update. Click to retry.",
                ((TextView) browser.findViewById(R.id.notification_failed_message)).getText().toString());

        // The server is back but answers a maintenance page instead of the list's JSON.
        server = new ReplacementServer();
        server.route("/maintenance/", exchange -> ReplacementServer.send(exchange, 200, "text/html",
                "<html><body>Down for maintenance</body></html>"));
        // Points the service's list address at the maintenance route through the hphosts.url
        // system property.
        System.setProperty("hphosts.url", server.baseUrl() + "/maintenance/");
        // The click hides the panel at once and starts the service again. That run fails on the
        // HTML answer, shows the panel again, raises no toast and stores no version.
        failed.performClick();
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(Integer.valueOf(-1), Browser.runHostsUpdate());
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(new TATHpHostsDAO(app, db).getLastVersion());

        // After pointAppHere is called again, the third attempt gets the NEWEST list and the panel
        // hides.
        server.pointAppHere();
        failed.performClick();
        assertEquals(Integer.valueOf(1), Browser.runHostsUpdate());
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(NEWEST, TATWebViewClient.hpHostDomainsAsList);
    }

    @Test
    public void listedHostOtherThanThePagesOwnGetsEmptyJsIsCountedAndLogged() throws Exception {
        WebView tab = openPage("https://news.example/today");
        // pixel.tracking.example is on NEWEST and is not the page's host. The request is therefore
        // answered with the app's empty.js asset as text/javascript.
        WebResourceResponse blocked = Browser.requestResource(tab, "https://pixel.tracking.example/p.js?id=7");
        assertEquals("text/javascript", blocked.getMimeType());
        assertArrayEquals(bytes(browser.getAssets().open("empty.js")), bytes(blocked.getData()));
        assertNotNull(Browser.requestResource(tab, "https://cdn.adserver.example/ad.js"));
        // null lets the engine load the resource, since static.news.example is not listed. Two
        // blocks make the counter read 2, and the first block is logged with its full URL.
        assertNull(Browser.requestResource(tab, "https://static.news.example/app.js"));
        Browser.idle();
        assertEquals("2", ((TextView) browser.findViewById(R.id.top_counter)).getText().toString());
        assertTrue(WebViewActivity.consoleLog.contains("Blocked:"));
        assertTrue(WebViewActivity.consoleLog.contains("https://pixel.tracking.example/p.js?id=7"));

        // On a listed host's own page, that host's resources load.
        tab.loadUrl("https://ads.adnetwork.example/");
        Browser.playPage(tab);
        // ads.adnetwork.example is on the list, but here it is also the page's own host.
        assertNull(Browser.requestResource(tab, "https://ads.adnetwork.example/banner.js"));
    }

    @Test
    public void scriptWhitelistedHostAndAllowAllSiteAreNotBlocked() throws Exception {
        TATWhiteListScriptDAO whitelist = new TATWhiteListScriptDAO(app, db);
        whitelist.insertDomain("pixel.tracking.example", 0);
        whitelist.insertDomain("shop.example", 1);
        WebView tab = openPage("https://news.example/");
        // Stored with 0, pixel.tracking.example is let through on another site's page.
        // ads.adnetwork.example is not stored and is still blocked.
        assertNull(Browser.requestResource(tab, "https://pixel.tracking.example/p.js"));
        assertNotNull(Browser.requestResource(tab, "https://ads.adnetwork.example/ad.js"));

        tab.loadUrl("https://shop.example/");
        Browser.playPage(tab);
        // shop.example is stored with 1, and on its own page a listed host's script also loads.
        assertNull(Browser.requestResource(tab, "https://ads.adnetwork.example/ad.js"));
    }

    @Test
    public void withTrackingOffNothingIsBlocked() throws Exception {
        // With the sp_tracking preference false, even a listed host is not blocked.
        app.getSharedPreferences("WOT_BROWSER_PREF", 0).edit().putBoolean("sp_tracking", false).commit();
        WebView tab = openPage("https://news.example/");
        assertNull(Browser.requestResource(tab, "https://pixel.tracking.example/p.js"));
    }

    @Test
    public void startCommandFillsTheHostsListFromTheServer() throws Exception {
        // StartBrowser.run with this server gives the same stored version and in-memory list as
        // the service tests.
        StartBrowser.run(server, null);
        assertEquals(NEWEST, TATWebViewClient.hpHostDomainsAsList);
        assertStored(3, NEWEST);
    }

    /**
     * Opens the page from another app with the newest list stored and checked just now (no
     * update), and plays the engine for it. The reputation check is off, so the page counts as safe.
     */
    private WebView openPage(String url) throws Exception {
        // The assertNull after the start proves no update service was requested, so the requests
        // below meet exactly the NEWEST list.
        app.getSharedPreferences("WOT_BROWSER_PREF", 0).edit().putBoolean("sp_disable_wot", true).commit();
        storeList(3, NEWEST);
        browser = Browser.start(Browser.launchIntent(url));
        assertNull(shadowOf(app).peekNextStartedService());
        WebView tab = Browser.currentTab(browser);
        Browser.playPage(tab);
        return tab;
    }

    private void storeList(int version, List<String> domains) {
        // The domains go in as one value serialized by TATTools.serialize_string, the form
        // assertStored reads back with unserialize_string.
        new TATHpHostsDAO(app, db).insertDomains(TATTools.serialize_string(domains.toArray(new String[0])), version);
    }

    private void checkedAgo(long millis) {
        ContentValues values = new ContentValues();
        values.put("DATE", new MyWOTCache(app).dateToString(new Date(System.currentTimeMillis() - millis)));
        // A null where clause sets DATE on every HPHOSTS row. The text comes from
        // MyWOTCache.dateToString.
        db.update("HPHOSTS", values, null, null);
    }

    private void assertStored(int version, List<String> domains) {
        TATHpHostsDAO dao = new TATHpHostsDAO(app, db);
        // Checks both the highest version in the table and the domains of the last version, in
        // order.
        assertEquals(version, dao.getLastVersionInDB());
        assertEquals(domains, Arrays.asList(TATTools.unserialize_string(dao.getLastVersion().getDomain())));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 only at the end of the stream. With a 4096-byte buffer it never returns
        // 0 before that.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
