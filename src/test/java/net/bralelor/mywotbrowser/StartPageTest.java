/*
 * Tests the start pager's history list and most-visited grid. Visits are either written straight
 * into the "tap_and_trust" database through TATHistoryDAO or made by loading pages in the browser.
 * The first test inserts 40 visits and checks that the list first shows 30 of them. It then checks
 * that two layout passes with the last row selected still fetch the remaining ten exactly once.
 * The second test checks the visit counts in the grid, that tapping a history row or a grid cell
 * loads that address in the tab, and that the pages are rebuilt when Home is opened again.
 */
package net.bralelor.mywotbrowser;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    /**
     * A is visited twice in the second test, so it heads the most-visited grid.
     */
    private static final String A = "https://a.example.org/", B = "https://b.example.org/", C = "https://c.example.org/";

    @Test
    public void layoutPassesWhileTheNextHistoryPageIsOnItsWayAskForItOnce() throws Exception {
        WebViewActivity browser = Browser.startWithoutReputation().get();
        // The DAO opens the same database name and version directly and writes rows without any
        // page being loaded.
        TATHistoryDAO visits =
                new TATHistoryDAO(browser, TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open());
        // Forty rows on one domain: 30 for the first page of the list, and ten left for the next
        // page.
        for (int i = 1; i <= 40; i++) {
            History visit = new History();
            visit.setUrl("https://site.example.org/page" + i);
            visit.setDomain("site.example.org");
            visits.insertHistory(visit);
        }
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_home).performClick();
        Browser.idle();
        ListView history = browser.findViewById(R.id.lv_whitelist);
        // Only the first 30 rows are loaded before the list scrolls.
        Browser.waitFor(() -> history.getAdapter().getCount() == 30);
        // Row 29 is the last one loaded. Selecting it and laying out twice runs a second pass
        // while the next page may still be on its way.
        history.setSelection(29);
        Browser.layOut(history);
        Browser.layOut(history);
        // The wait is for at least 40 rows, not exactly 40. If the next page were asked for twice,
        // its rows would come in again and the count would pass 40, and the assertion after settle
        // catches that.
        Browser.waitFor(() -> history.getAdapter().getCount() >= 40);
        Browser.settle();
        assertEquals(40, history.getAdapter().getCount());
    }

    @Test
    public void historyAndMostVisitedShowTheVisitsAndTappingOneOpensIt() throws Exception {
        WebViewActivity browser = Browser.startWithoutReputation().get();
        TATHistoryDAO visits =
                new TATHistoryDAO(browser, TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open());
        WebView tab = null;
        // The visits are A, B, A, one second apart. The sleep keeps each visit's one-second time
        // distinct.
        for (String url : new String[] {A, B, A}) {
            // Visits a second apart: the latest visit of a tab is told by its one-second time.
            Thread.sleep(1100);
            // Each load is matched by exactly one new history row before the next visit starts.
            int before = visits.totalCountByFilter("");
            tab = Browser.go(browser, url);
            Browser.waitFor(() -> visits.totalCountByFilter("") == before + 1);
        }

        WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_home).performClick();
        Browser.idle();
        ListView history = browser.findViewById(R.id.lv_whitelist);
        GridView mostVisited = browser.findViewById(R.id.gv_mostVisited);
        // Three visits give three history rows. The grid may get its adapter later than the list,
        // so the wait covers both.
        Browser.waitFor(() -> history.getAdapter().getCount() == 3 && mostVisited.getAdapter() != null);

        // Grid position 0 is a.example.org with a count of "2", and the grid holds only two
        // domains, a and b.
        View top = mostVisited.getAdapter().getView(0, null, mostVisited);
        assertEquals("a.example.org", ((TextView) top.findViewById(R.id.favorite_domain)).getText().toString());
        assertEquals("2", ((TextView) top.findViewById(R.id.count_view)).getText().toString());
        assertEquals(2, mostVisited.getAdapter().getCount());

        // The history rows are searched for B rather than read at a fixed position, so the test
        // relies on no particular order of rows.
        View row = null;
        for (int i = 0; row == null; i++) {
            View candidate = history.getAdapter().getView(i, null, history);
            if (((TextView) candidate.findViewById(R.id.history_url)).getText().toString().equals(B)) {
                row = candidate;
            }
        }
        // The row's delete control is hidden in this state.
        assertEquals(View.GONE, row.findViewById(R.id.history_delete).getVisibility());
        row.findViewById(R.id.history_container).performClick();
        Browser.idle();
        // Tapping the row loads B into the same tab and closes the pager, and the address bar then
        // shows B.
        assertEquals(B, Browser.visit(tab));
        assertEquals(View.GONE, browser.findViewById(R.id.tabs_layout).getVisibility());
        assertEquals(B, ((TextView) browser.findViewById(R.id.searchfield)).getText().toString());

        // One more site, then Home again: the pages are rebuilt and show it and the visit above.
        Thread.sleep(1100);
        // The count already includes the B loaded by the row tap, so the visits A, B, A and B make
        // before 4, and C makes it 5.
        int before = visits.totalCountByFilter("");
        Browser.go(browser, C);
        Browser.waitFor(() -> visits.totalCountByFilter("") == before + 1);
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_home).performClick();
        Browser.idle();
        // A new ListView is looked up, because Home rebuilds the pages and the earlier references
        // may no longer be the ones on screen.
        Browser.waitFor(() -> ((ListView) browser.findViewById(R.id.lv_whitelist)).getAdapter().getCount() == before + 1);
        GridView rebuilt = browser.findViewById(R.id.gv_mostVisited);
        // Three domains are shown, a, b and c, and each of a and b has two visits.
        Browser.waitFor(() -> rebuilt.getAdapter() != null && rebuilt.getAdapter().getCount() == 3);
        // a and b were both visited twice; a tap opens the top one.
        View first = rebuilt.getAdapter().getView(0, null, rebuilt);
        // Whichever of a or b comes first has a count of "2". The expected URL is built from that
        // cell's own domain text, so the tie between them does not matter.
        assertEquals("2", ((TextView) first.findViewById(R.id.count_view)).getText().toString());
        first.findViewById(R.id.favorite_container_start).performClick();
        Browser.idle();
        assertEquals("https://" + ((TextView) first.findViewById(R.id.favorite_domain)).getText() + "/",
                shadowOf(tab).getLastLoadedUrl());
    }
}
