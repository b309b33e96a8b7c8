/*
 * Drives WebViewActivity under Robolectric against a local replacement server to check feed
 * discovery on a page, subscribing, the start page's lists, refreshing and editing. Each test
 * first calls start or openPage, which builds a fresh activity and keeps its controller, because
 * later steps hand intents to that same activity through controller.newIntent. In the usual flow,
 * start page 2 lists tags, page 3 lists a tag's feeds and page 4 lists a feed's items. list()
 * waits for background AsyncTasks and the page's loading panel before reading rows. The
 * newsFetches and newsFile fields are shared with the route registered in setUp, so a test can
 * count news fetches and change the file served partway through.
 */
package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.TATManageAppsActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.mywot.StartPagerAdapter;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSContentDAO;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.FeedRoute;
import stubserver.ReplacementServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RSS: a page's feeds found and listed, subscribing through the feed-app chooser, the start page's
 * tags, feeds and items, refresh, and editing feeds and tags. The feeds come from the replacement
 * server's /feeds/ route; the site's news feed is counted and can be switched to its later state.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedsTest {

    /**
     * Created anew for every test in setUp and closed in tearDown, so each test starts with its
     * own routes.
     */
    private ReplacementServer server;
    /**
     * Incremented by the news route on every request; tests compare it with the expected fetch
     * count, for example 1 after subscribing and 2 after the first pull.
     */
    private final AtomicInteger newsFetches = new AtomicInteger();
    /**
     * File the news route serves; volatile so a value set by the test is seen by whichever thread
     * handles the request. Setting it to news-later.rss makes the next fetch return one more item.
     */
    private volatile String newsFile = "news.rss";
    /**
     * Kept so that intents started by the activity can be delivered back to the same running
     * instance with newIntent.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity browser;

    /**
     * Only the news feed gets a counting route here; the other feed paths are answered by the
     * server without a fetch count.
     */
    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        server.route("/feeds/news.rss", exchange -> {
            // The count goes up before the file is served, so every request is counted.
            newsFetches.incrementAndGet();
            FeedRoute.serve(exchange, newsFile);
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * openPage has already checked that the icon is hidden before the page markup is handed over;
     * the dialog lists the server's own feed with its full base URL, then the other host's feed,
     * in that order.
     */
    @Test
    public void pageLinkingFeedsShowsTheRssIconThatListsTheirAddresses() throws Exception {
        openPage("/feeds/site.html");
        View icon = browser.findViewById(R.id.rss_feeds);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        assertEquals(Arrays.asList(server.baseUrl() + "/feeds/news.rss", "https://partner.example/feed.xml"),
                texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter()));
    }

    @Test
    public void pickingAFeedOffersFeedAppsAndThisBrowserSubscribesAndOpensIt() throws Exception {
        // Two packages are installed, but only one of them is expected in the chooser next to this
        // browser, so the chooser must filter by what an app can handle.
        install("org.example.feedreader");
        install("org.example.notes");
        openPage("/feeds/site.html");
        String feed = server.baseUrl() + "/feeds/news.rss";

        browser.findViewById(R.id.rss_feeds).performClick();
        // Tapping the first listed feed both copies its URL to the clipboard and starts the
        // chooser activity checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(feed, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TATManageAppsActivity chooser = Robolectric.buildActivity(TATManageAppsActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        ListView apps = chooser.findViewById(R.id.lv_browser_prompt);
        shadowOf(apps).populateItems();
        assertEquals(Arrays.asList(browser.getPackageName(), "org.example.feedreader"), column(apps, R.id.browser_packageName));
        shadowOf(apps).performItemClick(0);
        // The chooser's started intent is handed back to the same browser activity, just as the
        // system would after this browser is picked.
        controller.newIntent(shadowOf(chooser).getNextStartedActivity());

        TATRSS row = new TATRSSDAO(browser, TATSqlite.db).getByURL(feed);
        // The new feed's tag is the host part of its URL, which here is the local server's host.
        assertEquals("localhost", row.getTag());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.tabs_layout).getVisibility());
        assertEquals(4, pager().getCurrentItem());
        ListView items = list(4);
        assertEquals(Arrays.asList("Bridge closed", "Harbour reopens", "Market day"), column(items, R.id.rss_title));
        // Subscribing fetched the feed exactly once, even though its items are then shown on page
        // 4.
        assertEquals(1, newsFetches.get());
    }

    /**
     * News is subscribed twice, yet the tag shows a count of 2, so a repeated subscription adds no
     * second feed row.
     */
    @Test
    public void startPageListsTagsThenFeedsThenItemsAndATappedItemOpensInTheTab() throws Exception {
        start(null);
        subscribe("/feeds/news.rss");
        subscribe("/feeds/blog.atom");
        subscribe("/feeds/news.rss");

        pager().setCurrentItem(2);
        ListView tags = list(2);
        assertEquals(Arrays.asList("localhost"), column(tags, R.id.rss_tag));
        assertEquals(Arrays.asList("2"), column(tags, R.id.rss_count));

        // A tag row's tap starts an intent instead of switching pages itself; delivering it
        // through newIntent is what moves the pager to the feed page.
        tags.getChildAt(0).findViewById(R.id.rss_right_container).performClick();
        controller.newIntent(shadowOf(browser).getNextStartedActivity());
        assertEquals(3, pager().getCurrentItem());
        ListView feeds = list(3);
        assertEquals(Arrays.asList(server.baseUrl() + "/feeds/blog.atom", server.baseUrl() + "/feeds/news.rss"),
                column(feeds, R.id.rss_title));
        assertEquals(Arrays.asList("2", "3"), column(feeds, R.id.rss_total));
        // Both unread counts are 0 because each subscription already displayed its items.
        assertEquals(Arrays.asList("0", "0"), column(feeds, R.id.rss_count));

        feeds.getChildAt(1).findViewById(R.id.rss_right_container).performClick();
        controller.newIntent(shadowOf(browser).getNextStartedActivity());
        assertEquals(4, pager().getCurrentItem());
        ListView items = list(4);
        assertEquals(Arrays.asList("Bridge closed", "Harbour reopens", "Market day"), column(items, R.id.rss_title));

        // Browser.idle runs the queued work so the tab has loaded the tapped item's link before it
        // is read.
        items.getChildAt(1).findViewById(R.id.rss_content_container).performClick();
        Browser.idle();
        assertEquals("https://news.example/harbour", shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshFetchesAgainAndNewItemsCountAsUnreadUntilTheFeedIsOpened() throws Exception {
        start(null);
        subscribe("/feeds/news.rss");
        assertEquals(1, newsFetches.get());

        // The file is switched before the pull, so the refresh gets the later file with one story
        // added in front.
        newsFile = "news-later.rss";
        ListView items = pull(4);
        assertEquals(2, newsFetches.get());
        // Items are listed newest first, so the added story leads the list.
        assertEquals(Arrays.asList("Ferry returns", "Bridge closed", "Harbour reopens", "Market day"),
                column(items, R.id.rss_title));

        // The tag's feed list: pulling it fetches each feed again and counts the new story unread.
        ListView feeds = pull(3);
        assertEquals(3, newsFetches.get());
        assertEquals(Arrays.asList("4"), column(feeds, R.id.rss_total));
        // Only the added story is unread; the three earlier items were marked read when the feed
        // was first shown.
        assertEquals(Arrays.asList("1"), column(feeds, R.id.rss_count));
        assertEquals(View.VISIBLE, feeds.getChildAt(0).findViewById(R.id.new_container).getVisibility());
        // Its tag's row shows the feed count and the marker too.
        pager().setCurrentItem(2);
        ListView tags = pull(2);
        assertEquals(Arrays.asList("1"), column(tags, R.id.rss_count));
        assertTrue(tags.getChildAt(0).findViewById(R.id.rss_count).isShown());
        assertEquals(View.VISIBLE, tags.getChildAt(0).findViewById(R.id.new_container).getVisibility());
        tags.getChildAt(0).findViewById(R.id.rss_right_container).performClick();
        controller.newIntent(shadowOf(browser).getNextStartedActivity());
        feeds = list(3);

        // Opening the feed marks its items read; its newest item is older than 10 minutes, so it is
        // fetched again.
        feeds.getChildAt(0).findViewById(R.id.rss_right_container).performClick();
        controller.newIntent(shadowOf(browser).getNextStartedActivity());
        assertEquals(4, column(list(4), R.id.rss_title).size());
        // The fourth fetch comes from opening the feed, not from a pull; compare the test below,
        // where a recent newest item prevents it.
        assertEquals(4, newsFetches.get());
        assertEquals(Arrays.asList("0"), column(pull(3), R.id.rss_count));
    }

    /**
     * Atom entries and RSS items fill the same row fields; dates are compared with shortDate, so
     * the test does not depend on the device locale.
     */
    @Test
    public void rssAndAtomFeedsBothGiveTheirItems() throws Exception {
        start(null);
        subscribe("/feeds/blog.atom");
        ListView entries = list(4);
        assertEquals(Arrays.asList("Second post", "First post"), column(entries, R.id.rss_title));
        assertEquals(Arrays.asList("More news from the blog.", "Hello world"), column(entries, R.id.rss_description));
        assertEquals(Arrays.asList("Dan Lee", "Carla Diaz"), column(entries, R.id.rss_creator));
        assertEquals(Arrays.asList(shortDate("2026-01-03T11:00:00Z"), shortDate("2026-01-02T10:00:00Z")),
                column(entries, R.id.rss_pubDate));
        assertEquals(Arrays.asList("https://blog.example/second", "https://blog.example/first"), column(entries, R.id.rss_url));

        subscribe("/feeds/news.rss");
        ListView items = list(4);
        assertEquals(Arrays.asList("Bob Jones", "Ann Smith", "Ann Smith"), column(items, R.id.rss_creator));
        assertEquals(Arrays.asList(shortDate("2026-01-06T09:30:00Z"), shortDate("2026-01-05T08:00:00Z"),
                shortDate("2026-01-04T07:15:00Z")), column(items, R.id.rss_pubDate));
        assertEquals("The old bridge closes for repairs.", column(items, R.id.rss_description).get(0));
        assertEquals("https://news.example/bridge", column(items, R.id.rss_url).get(0));
    }

    @Test
    public void itemsWithTheirPubDateLastOrAWeekdayNotOfTheirDateAreShown() throws Exception {
        // An inline feed: the first item has its pubDate as its last element and no creator, and
        // the second item's date names a weekday that does not match the date.
        server.route("/feeds/plain.rss", exchange -> ReplacementServer.send(exchange, 200, "application/rss+xml",
                "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Plain</title>"
                + "<item><title>Late bus</title><link>https://news.example/bus</link><description>The bus runs late."
                + "</description><pubDate>Wed, 07 Jan 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>Snow</title><link>https://news.example/snow</link><description>Snow tonight.</description>"
                + "<pubDate>Mon, 08 Jan 2026 12:00:00 +0000</pubDate><dc:creator>Ann Smith</dc:creator></item>"
                + "</channel></rss>"));
        start(null);
        subscribe("/feeds/plain.rss");
        ListView items = list(4);
        assertEquals(Arrays.asList("Snow", "Late bus"), column(items, R.id.rss_title));
        assertEquals(Arrays.asList("Snow tonight.", "The bus runs late."), column(items, R.id.rss_description));
        // An item without a creator shows an empty creator field, not a placeholder.
        assertEquals(Arrays.asList("Ann Smith", ""), column(items, R.id.rss_creator));
        // 8 January 2026 is a Thursday: the date is shown as the feed wrote it.
        assertEquals(Arrays.asList("Mon, 08 Jan 2026 12:00:00 +0000", shortDate("2026-01-07T10:00:00Z")),
                column(items, R.id.rss_pubDate));
    }

    /**
     * Long presses on feed and tag rows must open an edit dialog and start no activity, which the
     * null checks after each press confirm.
     */
    @Test
    public void longPressEditsOrDeletesAFeedAndRenamesATagWithoutOpeningThem() throws Exception {
        start(null);
        subscribe("/feeds/news.rss");
        subscribe("/feeds/blog.atom");
        String news = server.baseUrl() + "/feeds/news.rss";
        TATRSSDAO rssTable = new TATRSSDAO(browser, TATSqlite.db);

        longPress(list(3).getChildAt(1).findViewById(R.id.rss_right_container));
        assertNull(shadowOf(browser).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("Local news");
        ((EditText) form.getChildAt(3)).setText("news");
        ok(dialog);
        assertEquals("Local news", rssTable.getByURL(news).getTitle());
        assertEquals("news", rssTable.getByURL(news).getTag());
        assertEquals("Local news", column(list(3), R.id.rss_title).get(1));

        pager().setCurrentItem(2);
        ListView tags = list(2);
        assertEquals(Arrays.asList("localhost", "news"), column(tags, R.id.rss_tag));
        longPress(tags.getChildAt(1).findViewById(R.id.rss_right_container));
        assertNull(shadowOf(browser).getNextStartedActivity());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText("town");
        ok(dialog);
        assertEquals("town", rssTable.getByURL(news).getTag());
        assertEquals(Arrays.asList("localhost", "town"), column(list(2), R.id.rss_tag));
        // The renamed tag survives a pull that reloads tags from the database, not only the
        // in-memory list.
        assertEquals(Arrays.asList("localhost", "town"), column(pull(2), R.id.rss_tag));

        // The blog's id is read before deletion, because afterwards its row no longer exists to
        // look it up.
        int blog = rssTable.getByURL(server.baseUrl() + "/feeds/blog.atom").getId();
        // Opening the localhost tag leaves only the blog feed on page 3, so its row 0 is the one
        // deleted.
        list(2).getChildAt(0).findViewById(R.id.rss_right_container).performClick();
        controller.newIntent(shadowOf(browser).getNextStartedActivity());
        longPress(list(3).getChildAt(0).findViewById(R.id.rss_right_container));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(dialog).getView().findViewById(R.id.checkbox_deleted)).setChecked(true);
        ok(dialog);
        assertNull(rssTable.getByURL(server.baseUrl() + "/feeds/blog.atom"));
        // Deleting a feed also removes its stored items.
        assertNull(new TATRSSContentDAO(browser, TATSqlite.db).getByRSSId(blog));
        assertEquals(0, list(3).getChildCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void longPressOnATabletTabAsksToCloseItWithoutSwitchingToIt() throws Exception {
        start(null);
        browser.findViewById(R.id.new_horizontal_tab).performClick();
        Browser.idle();
        long newTab = WebViewActivity.currentTabsId;
        RecyclerView tabs = browser.findViewById(R.id.horizontal_tabs);

        longPress(tabs.getChildAt(1).findViewById(R.id.horizontal_tab_main));
        assertEquals(browser.getString(R.string.remove_tab), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The selection recorded before the press is left unchanged: position 0 and the new tab's
        // id.
        assertEquals(0, HorizontalTabsAdapter.current_position);
        assertEquals(newTab, WebViewActivity.currentTabsId);
    }

    @Test
    public void aFeedIsNotFetchedAgainWhileItsNewestItemIsUnderTenMinutesOld() throws Exception {
        start(null);
        subscribe("/feeds/news.rss");
        // As if the site had published its newest story a minute ago.
        String aMinuteAgo = new MyWOTCache(browser).dateToString(new Date(System.currentTimeMillis() - 60000));
        // Only rows whose DATE equals the current maximum change, which makes the newest item look
        // a minute old.
        TATSqlite.db.execSQL("UPDATE RSS_FEEDS_CONTENT SET DATE = ? WHERE DATE = (SELECT MAX(DATE) FROM RSS_FEEDS_CONTENT)",
                new Object[] {aMinuteAgo});

        list(3).getChildAt(0).findViewById(R.id.rss_right_container).performClick();
        controller.newIntent(shadowOf(browser).getNextStartedActivity());
        assertEquals(Arrays.asList("Bridge closed", "Harbour reopens", "Market day"), column(list(4), R.id.rss_title));
        // The count stays at the single subscription fetch, because the newest item is under ten
        // minutes old.
        assertEquals(1, newsFetches.get());
    }

    @Test
    public void aFeedThatCannotBeFetchedIsSubscribedWithNoItems() throws Exception {
        start(null);
        // The feed row is still created, with a total of 0 and an empty item page.
        subscribe("/feeds/gone.rss");
        assertEquals(0, list(4).getChildCount());
        assertEquals(Arrays.asList("0"), column(list(3), R.id.rss_total));
    }

    // ---- helpers ----

    /** Starts the browser on url (null: the start page) as StartBrowser.run does, keeping the controller. */
    private void start(String url) throws Exception {
        // Statics are reset and the app pointed at this server before the activity is built, so
        // its setup already sees both.
        Browser.resetStatics();
        server.pointAppHere();
        controller = Robolectric.buildActivity(WebViewActivity.class, Browser.launchIntent(url)).setup();
        browser = controller.get();
        Browser.idle();
        // Plays the current tab's page, so later assertions see what loading it produced.
        Browser.playPage(Browser.currentTab(browser));
    }

    /**
     * Opens a page of the replacement server with reputation checks off (their service is not
     * what these tests are about), and plays the engine: once the page finished, the injected
     * getHTMLJS() hands the page's markup to the tab's HTMLOUT interface.
     */
    private void openPage(String path) throws Exception {
        // Written before start so the activity reads the setting when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("WOT_BROWSER_PREF", 0)
                .edit().putBoolean("sp_disable_wot", true).commit();
        String url = server.baseUrl() + path;
        start(url);
        assertEquals(View.GONE, browser.findViewById(R.id.rss_feeds).getVisibility());
        Object htmlOut = shadowOf(Browser.currentTab(browser)).getJavascriptInterface("HTMLOUT");
        // setAccessible lets the reflective call go through even if the interface's class is not
        // public.
        Method getHTML = htmlOut.getClass().getMethod("getHTML", String.class);
        getHTML.setAccessible(true);
        // The test reads the page over HTTP itself and passes the markup to getHTML, as the
        // injected script would.
        try (InputStream in = new URL(url).openStream()) {
            getHTML.invoke(htmlOut, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Browser.idle();
    }

    /** Hands WebViewActivity the feed as the feed-app chooser does when this browser is picked. */
    private void subscribe(String path) {
        controller.newIntent(new Intent(browser, WebViewActivity.class).putExtra("RSS_URL", server.baseUrl() + path));
        // Waiting for the item page makes the fetch and the item rows finish before the caller's
        // next step.
        list(4);
    }

    private static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        // Registering the package with the shadow package manager lets the chooser's query find
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    private ViewPager pager() {
        return browser.findViewById(R.id.pager);
    }

    /** The list of start page i, once its load has finished. */
    private ListView list(int page) {
        StartPagerAdapter pages = (StartPagerAdapter) pager().getAdapter();
        // The page count is checked because pages are added as feeds and tags are opened; getView
        // is checked because the fragment may not be created yet; a hidden loading panel marks a
        // finished load.
        waitUntil(() -> pages.getCount() > page && pages.getItem(page).getView() != null
                && pages.getItem(page).getView().findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        ListView list = pages.getItem(page).getView().findViewById(R.id.lv_rss);
        // Lays out the rows so that getChildAt and column can read them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Pulls start page i down to refresh it and returns its list once reloaded. */
    private ListView pull(int page) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(page).getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // list() waits for the refresh's AsyncTasks to finish too, not only for the panel, so the
        // returned rows are the reloaded ones.
        return list(page);
    }

    /** Holds a finger on the view for longer than a long press, then lifts it. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper clock 200 ms past the long-press timeout so the view's pending
        // long-press callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The up event reuses the down time so the view treats both as one gesture and ends it.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Browser.idle();
    }

    private static void ok(AlertDialog dialog) {
        // Clicking the positive button runs the dialog's listener; the following idle lets any
        // work it posts finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Browser.idle();
    }

    private String shortDate(String instant) {
        // Uses the activity's first configured locale, so the expected text matches the app's own
        // SHORT date and time format.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                browser.getResources().getConfiguration().getLocales().get(0)).format(Date.from(Instant.parse(instant)));
    }

    /** Runs the main looper until no AsyncTask is left running or queued and done holds. */
    private static void waitUntil(BooleanSupplier done) {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which exposes the active count
        // and queue used to tell when background work is done.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Read before idling: a round only counts when nothing was running at its start and
            // done holds after the looper ran. For example, a task finishing during the sleep
            // posts its result to the main looper, which the next round's idle then runs.
            boolean quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            Browser.idle();
            if (quiet && done.getAsBoolean()) {
                return;
            }
            // Gives up with a failure after 20 seconds instead of hanging the test run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Yields 10 ms so background threads can move forward between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reads one TextView per laid-out child row, top to bottom, so it relies on list() having
     * populated the rows.
     */
    private static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> texts(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns each adapter item into text through its toString, giving the
            // feed URLs shown in the dialog.
            out.add(String.valueOf(adapter.getItem(i)));
        }
        return out;
    }

    @Test
    public void aFeedOpenedByItsIdWithoutItsTagPageFollowsTheFixedPages() throws Exception {
        start(null);
        subscribe("/feeds/news.rss");
        pager().setCurrentItem(2);
        int news = new TATRSSDAO(browser, TATSqlite.db).getByURL(server.baseUrl() + "/feeds/news.rss").getId();
        // Opening a feed by rssId skips the tag page, so the adapter has four pages and the item
        // list sits at index 3 rather than 4.
        controller.newIntent(new Intent(browser, WebViewActivity.class).putExtra("rssId", news));
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals(3, pager().getCurrentItem());
        assertEquals(Arrays.asList("Bridge closed", "Harbour reopens", "Market day"), column(list(3), R.id.rss_title));
    }
}
