/*
 * Checks what the clear-data screen and the menu's exit remove from one open page's data: web
 * history, the app's history table, cache files, form data and cookies, and on exit also the
 * stored tabs. Setup leaves one of each behind (a visit row, a cookie, a 1,500,000-byte cache
 * file, one tab), so each test can count zero or one afterwards. The server is only needed to load
 * the page and is closed before any test body runs.
 */
package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;

import net.bralelor.mywotbrowser.activities.ClearDataActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clearing browsing data: the menu's dialog, and the menu's exit with "clear data on exit". */
@RunWith(RobolectricTestRunner.class)
public class ClearDataTest {

    private static final String SITE = "https://example.com/";

    private WebViewActivity browser;
    private WebView tab;
    /**
     * Cache file whose size the dialog must report and whose removal shows the cache was emptied.
     */
    private File cached;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The try block closes the server once the page is open, since the clearing steps need no
        // network.
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, SITE + "account");
        }
        tab = Browser.currentTab(browser);
        db = TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open();
        History visit = new History();
        visit.setDomain("example.com");
        visit.setTitle("Account");
        visit.setUrl(SITE + "account");
        new TATHistoryDAO(browser, db).insertHistory(visit);
        CookieManager.getInstance().setCookie(SITE, "session=42");
        // The form-data flag sits on a shared database object, so it is reset to read false until
        // something in this test clears forms.
        shadowOf(WebViewDatabase.getInstance(browser)).resetClearFormData();
        cached = new File(browser.getCacheDir(), "page.bin");
        try (RandomAccessFile file = new RandomAccessFile(cached, "rw")) {
            // 1,500,000 bytes is the size the dialog's cache box is expected to label as 1.50 Mb.
            file.setLength(1500000);
        }
    }

    /** Opens the dialog from the menu, flips the given boxes and confirms. */
    private void clear(int... untick) {
        // Every box starts ticked, so each id passed in is clicked once to leave that kind of data
        // alone. The menu only starts the screen, which is then built by hand from the captured
        // intent.
        PageTools.menu(R.id.menu_delete).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        ClearDataActivity screen = Robolectric.buildActivity(ClearDataActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox cache = dialog.findViewById(R.id.cache);
        // The cache label carries the cache folder's size, here checked against the file made in
        // setup.
        assertTrue(cache.getText().toString().endsWith(" (1.50 Mb)"));
        for (int id : untick) {
            dialog.findViewById(id).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Queued work is let run before checking that the screen has closed itself.
        Browser.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dialogClearsTheTickedOnes() throws Exception {
        // The web engine's cookie store, in its data folder beside the cache.
        File cookieStore = new File(browser.getCacheDir().getParent(), "app_webview/Cookies");
        // A file in the engine's data folder beside the cache folder, so a clear that reached past
        // the cache folder would remove it.
        cookieStore.getParentFile().mkdirs();
        assertTrue(cookieStore.createNewFile());
        clear(R.id.cookies);

        assertTrue(shadowOf(tab).wasClearHistoryCalled());
        assertEquals(0, new TATHistoryDAO(browser, db).totalCountByFilter(""));
        assertTrue(shadowOf(tab).didClearCacheIncludeDiskFiles());
        assertFalse(cached.exists());
        assertTrue(shadowOf(WebViewDatabase.getInstance(browser)).wasClearFormDataCalled());
        // Cookies were the one unticked box, so the session cookie and its store file survive
        // while everything else is gone.
        assertEquals("session=42", CookieManager.getInstance().getCookie(SITE));
        assertTrue(cookieStore.exists());
    }

    @Test
    public void dialogLeavesTheUntickedOnes() {
        clear(R.id.history, R.id.cache, R.id.form_data);

        // Only cookies stayed ticked: the cookie is gone, and history, cache and form data are
        // untouched.
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertFalse(shadowOf(tab).wasClearHistoryCalled());
        assertEquals(1, new TATHistoryDAO(browser, db).totalCountByFilter(""));
        assertFalse(shadowOf(tab).wasClearCacheCalled());
        assertTrue(cached.exists());
        assertFalse(shadowOf(WebViewDatabase.getInstance(browser)).wasClearFormDataCalled());
    }

    @Test
    public void exitWithClearDataOnExitClearsEverything() {
        // With this preference the exit item clears every kind of data and also empties the saved
        // tabs table.
        PageTools.prefs().edit().putBoolean("sp_clear_exit", true).commit();
        PageTools.menu(R.id.menu_exit).performClick();

        assertTrue(browser.isFinishing());
        assertTrue(shadowOf(WebViewDatabase.getInstance(browser)).wasClearFormDataCalled());
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertTrue(shadowOf(tab).wasClearCacheCalled());
        assertFalse(cached.exists());
        assertEquals(0, new TATHistoryDAO(browser, db).totalCountByFilter(""));
        assertEquals(0, new TATTabsDAO(browser, db).countTabs());
    }

    @Test
    public void exitWithoutClearDataOnExitKeepsData() {
        PageTools.menu(R.id.menu_exit).performClick();

        assertTrue(browser.isFinishing());
        assertEquals("session=42", CookieManager.getInstance().getCookie(SITE));
        assertTrue(cached.exists());
        assertEquals(1, new TATHistoryDAO(browser, db).totalCountByFilter(""));
        // Without it, exit only closes the browser, and the one tab from setup is still stored.
        assertEquals(1, new TATTabsDAO(browser, db).countTabs());
    }

    @Test
    public void backTwiceExits() {
        // The first back does not finish the browser; only a second press in a row exits.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
