/*
 * Drives one browser through private browsing from start to end. Two normal tabs load pages into
 * history, and the tab switcher brings back the first tab. The menu's private entry then opens a
 * separate tab, and the exit button returns to the stored tab. The steps run in order on shared
 * state: the activity, the database opened as tap_and_trust version 7, and the process-wide
 * CookieManager. The test ends by showing that the private page left no history row and no tab
 * flagged private, while a later normal page is still recorded.
 */
package net.bralelor.mywotbrowser;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateModeTest {

    @Test
    public void privateTabsKeepNoHistoryAndLeavingReturnsToTheStoredTab() throws Exception {
        WebViewActivity browser = Browser.startWithoutReputation().get();
        // Opened with the same name and version that ReputationTest's db() uses, so the history
        // and tab rows read here are the ones the test's browser works with.
        SQLiteDatabase db = TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open();
        TATHistoryDAO history = new TATHistoryDAO(browser, db);
        WebView normal = Browser.go(browser, "https://open.example.org/");
        browser.findViewById(R.id.new_horizontal_tab).performClick();
        Browser.idle();
        Browser.go(browser, "https://second.example.org/");
        // Polls because the history count may lag the page loads. The empty filter is expected to
        // match every row, so it counts 2 for the two pages.
        Browser.waitFor(() -> history.totalCountByFilter("") == 2);
        // The first tab is the one to come back to.
        browser.findViewById(R.id.manage_tabs).performClick();
        GridView list = browser.findViewById(R.id.gv_tabs);
        // Position 1 of the switcher grid holds the first-opened tab, as the assertion below
        // confirms. Clicking its container makes that tab current.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tabs_container).performClick();
        Browser.idle();
        assertEquals(normal, Browser.currentTab(browser));

        // The options popup is a static field of the activity, so its private entry is clicked
        // without opening the menu button first.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_private).performClick();
        Browser.idle();
        WebView hidden = Browser.currentTab(browser);
        // Private mode shows a new WebView instead of reusing the normal one.
        assertNotSame(normal, hidden);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.exit_spy).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.option_menu_container).getVisibility());
        assertEquals(R.drawable.shape_action_bar_private,
                shadowOf(browser.findViewById(R.id.bar_container).getBackground()).getCreatedFromResId());
        // The counter shows 1 rather than 2, so only the private tab is counted while private mode
        // is on.
        assertEquals("1", ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString());
        // CookieManager is a single shared instance, so private mode turns cookie acceptance off
        // for every tab.
        assertFalse(CookieManager.getInstance().acceptCookie());

        Browser.go(browser, "https://secret.example.org/");
        // The load goes to the private view, not to the normal tab underneath.
        assertTrue(hidden.getUrl().startsWith("https://secret.example.org/"));

        browser.findViewById(R.id.exit_spy).performClick();
        Browser.idle();
        assertEquals(normal, Browser.currentTab(browser));
        // On return the search field is filled again with the normal tab's URL.
        assertEquals(normal.getUrl(), ((TextView) browser.findViewById(R.id.searchfield)).getText().toString());
        // The counter goes back to 2: the two normal tabs, without the private one.
        assertEquals("2", ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.exit_spy).getVisibility());
        // The private WebView is destroyed rather than kept as a hidden tab.
        assertTrue(shadowOf(hidden).wasDestroyCalled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Every stored tab row has the private flag at 0 after exit, so no private tab survives in
        // the database.
        for (TATTabs tab : new TATTabsDAO(browser, db).getAllTabs()) {
            assertEquals(0, tab.getIsPrivate());
        }

        Browser.go(browser, "https://after.example.org/");
        // Expects 3 rows: the two earlier pages plus this one. The secret page added none, which
        // the zero count for its filter on the next line confirms.
        Browser.waitFor(() -> history.totalCountByFilter("") == 3);
        assertEquals(0, history.totalCountByFilter("secret"));
    }
}
