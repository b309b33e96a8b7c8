/*
 * Two checks on a browser started through StartBrowser.run. The first passes no URL and looks at
 * the start screen: the address bar is visible, the tab counter reads "1", the empty container is
 * shown, and the menu's Home item opens a pager with three titled pages. The second puts a cursor
 * factory into TATSqlite that records every cursor with its query. It then drives a first visit, a
 * bookmark made from the menu and an address-bar word that matches nothing, and asserts that no
 * recorded cursor is still open.
 */
package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowserTest {

    @Test
    public void startShowsAddressBarOneTabAndStartPager() throws Exception {
        WebViewActivity browser;
        // The server is closed as soon as run returns, so the assertions below read only what the
        // start left on screen.
        try (ReplacementServer server = new ReplacementServer()) {
            // A null URL goes to Browser.launchIntent, the same path the start command takes when
            // no "url" property is set.
            browser = StartBrowser.run(server, null);
        }

        assertEquals(View.VISIBLE, browser.findViewById(R.id.searchfield).getVisibility());
        // The counter shows one tab because the start opens a single tab.
        assertEquals("1", ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.empty_webview_container).getVisibility());

        // Home in the menu shows the start pager with its three pages.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_home).performClick();
        // The pager's layout is shown only once Home has been clicked in the menu; until then the
        // empty container stands in its place.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.tabs_layout).getVisibility());
        TabLayout tabs = browser.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(browser.getString(R.string.browser_history), tabs.getTabAt(0).getText());
        assertEquals(browser.getString(R.string.most_visited), tabs.getTabAt(1).getText());
        // Unlike the first two titles, this one is compared with a literal rather than a string
        // resource.
        assertEquals("RSS", tabs.getTabAt(2).getText());
        // The adapter's page count has to match the three tabs of the TabLayout.
        assertEquals(3, ((ViewPager) browser.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aFirstVisitItsBookmarkAndLookupsThatFindNothingLeaveNoCursorOpen() throws Exception {
        // Every cursor the app's database opens, with its query.
        Map<Cursor, String> cursors = new ConcurrentHashMap<>();
        // Statics are reset before TATSqlite.getInstance is called with the recording factory, and
        // the test then looks at the cursors made through that factory.
        Browser.resetStatics();
        TATSqlite.getInstance(RuntimeEnvironment.getApplication(), TATSqlite.DB_NAME, (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            // Each cursor is keyed by itself and mapped to its query text. The map is concurrent
            // because lookups can run on the AsyncTask pool that the test waits for below, as well
            // as on the main thread.
            cursors.put(cursor, query.toString());
            return cursor;
        }, TATSqlite.DB_VERSION);
        try (ReplacementServer server = new ReplacementServer()) {
            server.pointAppHere();
            WebViewActivity browser = Browser.start(Browser.launchIntent("http://good.example/"));
            Browser.runHostsUpdate();
            Browser.visit(Browser.currentTab(browser));
            // The favourites, none yet, then the page bookmarked from the menu.
            WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_favorite).performClick();
            // This finishes the activity that Browser.follow returns after the favourites click,
            // so the next menu click acts on the browser again.
            Browser.follow(browser).finish();
            WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_favorite).performClick();
            // The bookmark question is the latest alert dialog. Its view's first child takes the
            // name "Good", and the positive button saves it.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Good");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A word typed into the address bar that no visit matches.
            TextView bar = browser.findViewById(R.id.searchfield);
            bar.requestFocus();
            // The bar takes focus before the text is set, so the word counts as typed input and
            // sets off the lookups that find no visit.
            bar.setText("nothing");
            // The wait lasts until no AsyncTask pool thread is active. Every query started by the
            // typing has then finished, so the open or closed state of each cursor is settled.
            Browser.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        }
        // The TreeSet keeps the open queries sorted and drops duplicates, so a failure prints each
        // offending query once. With nothing open its toString is "[]".
        TreeSet<String> open = new TreeSet<>();
        cursors.forEach((cursor, query) -> {
            if (!cursor.isClosed()) {
                open.add(query);
            }
        });
        assertEquals("[]", open.toString());
    }
}
