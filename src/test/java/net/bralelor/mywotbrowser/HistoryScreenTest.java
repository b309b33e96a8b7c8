/*
 * Drives the history screen under Robolectric. The setup stores 65 visits, opens the screen from
 * the browser's popup menu and keeps its list. The two tests then check paging, search, opening a
 * row, deleting one row and deleting all. The helpers read rows straight from the list's adapter,
 * not from laid-out children. Each check polls through Browser.waitFor, since rows arrive
 * asynchronously.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    private WebViewActivity browser;
    private TATHistoryDAO history;
    private Activity screen;
    private ListView list;

    @Before
    public void start() throws Exception {
        browser = Browser.startWithoutReputation().get();
        SQLiteDatabase db = TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open();
        history = new TATHistoryDAO(browser, db);
        // Sixty-five visits make two full pages of 30 and a last page of 5, all under one domain.
        for (int i = 1; i <= 65; i++) {
            History visit = new History();
            visit.setUrl("https://site.example.org/page" + i);
            visit.setTitle("Page " + i);
            visit.setDomain("site.example.org");
            history.insertHistory(visit);
        }
        // The screen is reached by clicking its entry in the popup menu, as a user would. screen
        // is the Activity that Browser.follow gives back after that click.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_history).performClick();
        screen = Browser.follow(browser);
        list = screen.findViewById(R.id.lv_whitelist);
    }

    private int rows() {
        return list.getAdapter().getCount();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so rows can be read without a
        // layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * True only when the list has exactly count rows and every row's URL contains part. A wrong
     * count fails before any row is read.
     */
    private boolean shows(String part, int count) {
        if (rows() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!((TextView) row(i).findViewById(R.id.history_url)).getText().toString().contains(part)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void pagesOf30AsYouScrollSearchByUrlAndTapToOpen() throws Exception {
        Browser.waitFor(() -> rows() == 30);
        // Layout passes while the next page is on its way ask for it once.
        list.setSelection(29);
        Browser.layOut(list);
        Browser.layOut(list);
        Browser.waitFor(() -> rows() >= 60);
        Browser.settle();
        // Settling and then asserting exactly 60 proves the two layout passes fetched one more
        // page, not two.
        assertEquals(60, rows());
        list.setSelection(59);
        // The last page holds only the 5 remaining visits: 60 + 5 = 65.
        Browser.waitFor(() -> rows() == 65);

        // Typed quickly: only the last text's rows are listed.
        EditText search = screen.findViewById(R.id.searchfield_history);
        for (char c : "page1".toCharArray()) {
            search.append(String.valueOf(c));
        }
        // "page1" matches page1 and page10 to page19, which makes 11 rows. No page100 exists among
        // 65 visits.
        Browser.waitFor(() -> shows("page1", 11));
        Browser.settle();
        assertTrue(shows("page1", 11));
        // The first result starts a date group.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.main_date_history_container).getVisibility());
        // Its header shows the day and the row the whole time, as US English writes them.
        assertTrue(((TextView) row(0).findViewById(R.id.main_date_history)).getText().toString().matches("\\d{1,2}/\\d{1,2}/\\d{2}"));
        assertTrue(((TextView) row(0).findViewById(R.id.history_date)).getText().toString().matches("\\d{1,2}:\\d{2}\\W[AP]M"));

        // The keyboard's search key, then more typing: the list keeps following the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Browser.waitFor(() -> screen.findViewById(R.id.lv_history_container).getVisibility() == View.VISIBLE);
        search.setText("page2");
        // The same count as before: page2 and page20 to page29.
        Browser.waitFor(() -> shows("page2", 11));

        // The URL is read before the click, because the screen is finishing once a row is opened.
        String url = ((TextView) row(3).findViewById(R.id.history_url)).getText().toString();
        row(3).findViewById(R.id.history_container).performClick();
        Browser.idle();
        assertEquals(url, shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteOneAndDeleteAllAfterConfirmation() throws Exception {
        Browser.waitFor(() -> rows() == 30);
        String first = ((TextView) row(0).findViewById(R.id.history_url)).getText().toString();
        // Tapped twice before the first delete is done: the row goes, and no other with it.
        View delete = row(0).findViewById(R.id.history_delete);
        delete.performClick();
        delete.performClick();
        // Waiting until no AsyncTask thread is active makes sure a second delete, if the double
        // tap started one, has run before anything is counted. 65 stored minus one gives 64.
        Browser.waitFor(() -> rows() == 29 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertEquals(64, history.totalCountByFilter(""));
        ArrayList<TATHistory> left = history.getWOTHistoryByFilter(first);
        // The filter may return other rows whose URLs contain this one (.../page6 is part of
        // .../page60), so only an exact match must be gone. A null result counts as none left.
        assertTrue(left == null || left.stream().noneMatch(h -> h.getUrl().equals(first)));

        screen.findViewById(R.id.delete_all_history).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation leaves all 64 rows stored.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(64, history.totalCountByFilter(""));

        screen.findViewById(R.id.delete_all_history).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Browser.idle();
        assertEquals(0, history.totalCountByFilter(""));
        assertEquals(0, rows());
        assertEquals(View.GONE, screen.findViewById(R.id.delete_all_history_container).getVisibility());
        // Deleting all also clears the tab's own back/forward history, not just the stored rows.
        assertTrue(shadowOf(Browser.currentTab(browser)).wasClearHistoryCalled());
    }
}
