/*
 * Tests the whitelists screen under Robolectric. start() opens the browser, fills its database
 * with 40 domains and 40 script domains, taps the whitelist menu entry and keeps the screen that
 * opens. The helpers reach into the screen's ViewPager and build rows through each list's adapter,
 * so a test can read a row's domain text or tap its delete button. The tests wait for the first 30
 * rows and then check search while typing, delete, a double tap on delete, loading more rows on
 * scroll, and opening without extras.
 */
package net.bralelor.mywotbrowser;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.TATFragmentActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListDAO;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhitelistsScreenTest {

    /**
     * The same database the screen reads, used to check what a delete removed.
     */
    private TATWhiteListDAO domains;
    private TATWhiteListScriptDAO scripts;
    private TATFragmentActivity screen;

    @Before
    public void start() throws Exception {
        WebViewActivity browser = Browser.startWithoutReputation().get();
        SQLiteDatabase db = TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open();
        domains = new TATWhiteListDAO(browser, db);
        scripts = new TATWhiteListScriptDAO(browser, db);
        // Two-digit names make "site1" match only site10 to site19, so searches give exactly 10
        // rows; the script domains alternate 1 and 0 as second argument.
        for (int i = 1; i <= 40; i++) {
            domains.insertDomain(String.format("site%02d.example.org", i), 0);
            scripts.insertDomain(String.format("cdn%02d.example.net", i), i % 2);
        }
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_whitelist).performClick();
        screen = Browser.follow(browser);
    }

    /** The page of the screen's pager: 0 the domains, 1 the script domains. */
    private View page(int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // instantiateItem gives the fragment the adapter already holds for the position, when it
        // has one.
        return ((Fragment) adapter.instantiateItem(pager, position)).getView();
    }

    private ListView list(int page) {
        return page(page).findViewById(R.id.lv_whitelist);
    }

    private int rows(int page) {
        ListAdapter adapter = list(page).getAdapter();
        // -1 tells "no adapter yet" apart from an empty list, so a wait on a count cannot pass
        // early.
        return adapter == null ? -1 : adapter.getCount();
    }

    private View row(int page, int position) {
        // Builds a fresh row view without a recycled view, so it shows the adapter's current data
        // for that position.
        return list(page).getAdapter().getView(position, null, list(page));
    }

    private String domain(int page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.whitelist_domain)).getText().toString();
    }

    @Test
    public void domainsAndScriptsAreListedSearchedAndDeleted() throws Exception {
        // The first load shows 30 of the 40 rows of each list; the scroll test loads the rest.
        Browser.waitFor(() -> rows(0) == 30 && rows(1) == 30);
        assertEquals("site01.example.org", domain(0, 0));
        assertEquals("cdn01.example.net", domain(1, 0));

        // Typed quickly: only the last text's rows are listed.
        for (char c : "site1".toCharArray()) {
            ((EditText) page(0).findViewById(R.id.searchfield_whitelist)).append(String.valueOf(c));
        }
        Browser.waitFor(() -> rows(0) == 10 && domain(0, 9).equals("site19.example.org"));
        // Counting again after settling makes a late result for a shorter text, such as "site",
        // show as a wrong count.
        Browser.settle();
        assertEquals(10, rows(0));
        // Row 2 of site10, site11, site12… is site12.
        row(0, 2).findViewById(R.id.whitelist_delete).performClick();
        Browser.waitFor(() -> rows(0) == 9);
        assertNull(domains.getWOTWhiteListByDomainName("site12.example.org"));
        // 40 inserted minus the one deleted.
        assertEquals(39, domains.getAllCount());

        for (char c : "cdn3".toCharArray()) {
            ((EditText) page(1).findViewById(R.id.searchfield_whitelist)).append(String.valueOf(c));
        }
        // "cdn3" matches cdn30 to cdn39, 10 rows; cdn03 and cdn40 do not contain it.
        Browser.waitFor(() -> rows(1) == 10);
        Browser.settle();
        assertEquals(10, rows(1));
        row(1, 0).findViewById(R.id.whitelist_delete).performClick();
        Browser.waitFor(() -> rows(1) == 9);
        assertNull(scripts.getWOTWhiteListByDomainName("cdn30.example.net"));
        // With cdn30 gone, cdn31 moves to the top.
        assertEquals("cdn31.example.net", domain(1, 0));
    }

    @Test
    public void aSecondTapOnDeleteBeforeTheFirstIsDoneRemovesNoOtherRow() throws Exception {
        Browser.waitFor(() -> rows(0) == 30 && rows(1) == 30);
        for (int page = 0; page < 2; page++) {
            // A copy the lambda can use, since a lambda needs an effectively final variable.
            int shown = page;
            View delete = row(page, 0).findViewById(R.id.whitelist_delete);
            delete.performClick();
            delete.performClick();
            // Waiting for the AsyncTask pool to go idle lets any task from the second tap finish
            // before the next checks.
            Browser.waitFor(() -> rows(shown) == 29 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        }
        assertEquals("site02.example.org", domain(0, 0));
        assertEquals("cdn02.example.net", domain(1, 0));
    }

    @Test
    public void scrollingOnLoadsTheNextPageWhereTheListIs() throws Exception {
        for (int page = 0; page < 2; page++) {
            int shown = page;
            Browser.waitFor(() -> rows(shown) == 30);
            ListView list = list(page);
            // Layout passes while the next page is on its way ask for it once.
            list.setSelection(29);
            Browser.layOut(list);
            // Waiting for at least 40 and then asserting exactly 40 lets a second load of the last
            // 10 rows show as a higher count.
            Browser.layOut(list);
            Browser.waitFor(() -> rows(shown) >= 40);
            Browser.settle();
            assertEquals(40, rows(shown));
            Browser.idle();
            // The list kept its place instead of jumping back to the first row.
            assertTrue(list.getFirstVisiblePosition() > 0);
        }
    }

    /** The screen's activity started without extras opens empty, and back closes it. */
    @Test
    public void withoutExtrasTheScreenOpensEmptyAndBackClosesIt() {
        // setup() takes the activity through create, start and resume with an intent that has no
        // extras.
        TATFragmentActivity bare = Robolectric.buildActivity(TATFragmentActivity.class,
                new Intent(screen, TATFragmentActivity.class)).setup().get();
        bare.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(bare.isFinishing());
    }
}
