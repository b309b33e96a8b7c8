/*
 * Drives tab handling on a browser started by Browser.startWithoutReputation, reading the counter,
 * the address bar, the tab grid and the tab views. The helpers click the new-tab button or a row
 * of the tab grid, then call Browser.idle before the test reads the result. The tests cover
 * opening, switching and closing one tab or all of them, and tabs coming back with their pages and
 * the selected tab after the activity is destroyed and opened again. They also cover the close
 * question that a long press raises on a tablet's horizontal tab strip.
 */
package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private static final String A = "https://a.example.org/", B = "https://b.example.org/",
            C = "https://c.example.org/";

    /**
     * The controller is kept so the restart test can pause, stop and destroy the same activity.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity browser;

    @Before
    public void start() throws Exception {
        controller = Browser.startWithoutReputation();
        browser = controller.get();
    }

    private String counter() {
        return ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString();
    }

    private String addressBar() {
        return ((TextView) browser.findViewById(R.id.searchfield)).getText().toString();
    }

    private void newTab() {
        browser.findViewById(R.id.new_horizontal_tab).performClick();
        Browser.idle();
    }

    /** Opens the tab list and returns the row at the position (0 = newest). */
    private View tabRow(int position) {
        // The tab grid is opened again on each call, and the row is built freshly with a null
        // convertView, so no earlier row is reused.
        browser.findViewById(R.id.manage_tabs).performClick();
        GridView list = browser.findViewById(R.id.gv_tabs);
        return list.getAdapter().getView(position, null, list);
    }

    private void switchTo(int position) {
        tabRow(position).findViewById(R.id.tabs_container).performClick();
        Browser.idle();
    }

    private List<WebView> tabViews() {
        // Every child of this container is cast to WebView, one child for each open tab; the
        // restart test counts and destroys them.
        FrameLayout container = browser.findViewById(R.id.webiew_container);
        List<WebView> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            views.add((WebView) container.getChildAt(i));
        }
        return views;
    }

    @Test
    public void newTabSwitchCloseOneCloseAllWithTheCounterFollowing() {
        Browser.go(browser, A);
        newTab();
        assertEquals("2", counter());
        // A new tab starts with an empty address bar, not the previous tab's URL.
        assertEquals("", addressBar());
        Browser.go(browser, B);
        newTab();
        Browser.go(browser, C);
        assertEquals("3", counter());
        // Rows are newest first, so row 0 is C, row 1 is B and row 2 is A.
        assertEquals(C, ((TextView) tabRow(0).findViewById(R.id.tab_title)).getText().toString());

        switchTo(2);
        assertEquals(A, Browser.currentTab(browser).getUrl());
        assertEquals(A, addressBar());
        // Choosing a row hides the tab list container.
        assertEquals(View.GONE, browser.findViewById(R.id.tabs_classic_container_linear).getVisibility());

        // Closing row 1, B, while A is current leaves A current and the counter at "2"; C is then
        // back at row 0.
        tabRow(1).findViewById(R.id.tab_delete).performClick();
        Browser.idle();
        assertEquals("2", counter());
        assertEquals(A, Browser.currentTab(browser).getUrl());
        switchTo(0);
        assertEquals(C, Browser.currentTab(browser).getUrl());

        // Closing all tabs asks for confirmation. After the positive button the counter reads "1"
        // rather than "0", because a blank tab takes their place with an empty address bar and the
        // empty container shown.
        browser.findViewById(R.id.delete_all_tabs).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Browser.idle();
        assertEquals("1", counter());
        assertEquals("", addressBar());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.empty_webview_container).getVisibility());
    }

    @Test
    public void tabsAndTheirPagesComeBackAfterARestart() throws Exception {
        Browser.go(browser, A);
        newTab();
        Browser.go(browser, B);
        newTab();
        Browser.go(browser, C);
        switchTo(1);
        assertEquals(B, Browser.currentTab(browser).getUrl());

        List<WebView> views = tabViews();
        Thread.sleep(1100); // tabs are restored newest first, by their one-second time stamps
        // Destroying the activity has to call destroy on every tab's WebView; the views were
        // collected before the teardown.
        controller.pause().stop().destroy();
        for (WebView view : views) {
            assertTrue(shadowOf(view).wasDestroyCalled());
        }

        // The statics are cleared so that the reopened browser can rebuild its tabs only from what
        // was stored.
        Browser.resetStatics();
        browser = Browser.open().get();
        assertEquals("3", counter());
        // The tab that was selected before the restart, B, is current again.
        assertEquals(B, Browser.currentTab(browser).getUrl());
        assertEquals(B, addressBar());
        List<String> shown = new ArrayList<>();
        // All three rows are visited and only membership is checked, so the order of restored rows
        // is not asserted here.
        for (int i = 0; i < 3; i++) {
            switchTo(i);
            shown.add(Browser.currentTab(browser).getUrl());
        }
        // Three views after switching through each tab shows that restoring and switching made no
        // duplicates.
        assertEquals(3, tabViews().size());
        assertTrue(shown.contains(A) && shown.contains(B) && shown.contains(C));
    }

    /** Long-presses the tab of the tablet's strip at the position; returns its close question, box set. */
    private AlertDialog askToClose(RecyclerView strip, int position, boolean all) {
        strip.getChildAt(position).findViewById(R.id.horizontal_tab_main).performLongClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) question.findViewById(R.id.data_all_delete)).setChecked(all);
        return question;
    }

    /**
     * The "large" qualifier gives the tablet layout, which has the horizontal tab strip.
     */
    @Test
    @Config(qualifiers = "large")
    public void onATabletTheCloseQuestionClosesOneTabOrAllOfThem() {
        Browser.go(browser, A);
        newTab();
        Browser.go(browser, B);
        newTab();
        Browser.go(browser, C);
        RecyclerView strip = browser.findViewById(R.id.horizontal_tabs);
        // Clicking the strip's second tab selects B, as the later assertion that B stays current
        // shows.
        strip.getChildAt(1).findViewById(R.id.horizontal_tab_main).performClick();
        Browser.idle();

        // The box ticked in a question that was cancelled counts no more at the next one.
        askToClose(strip, 2, true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Browser.idle();
        // The earlier question was cancelled with the box ticked. This one is confirmed with the
        // box cleared, so only the long-pressed tab closes and the counter goes from 3 to 2.
        askToClose(strip, 2, false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Browser.idle();
        assertEquals("2", counter());
        assertEquals(B, Browser.currentTab(browser).getUrl());

        // All of them, the second selected: a frame drawn before the new tab comes shows no closed
        // tab, and then the new one is shown selected.
        askToClose(strip, 0, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-looper tasks are run one at a time, at most 50, and the loop stops as soon as the
        // strip's adapter is empty, before the new tab has been added.
        for (int i = 0; i < 50 && strip.getAdapter().getItemCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A measure and layout at the strip's current size stand for a frame drawn at that moment.
        // Zero children means no view of a closed tab is left on screen.
        strip.measure(View.MeasureSpec.makeMeasureSpec(strip.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY));
        strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
        assertEquals(0, strip.getChildCount());
        // Once the remaining tasks have run, the one new tab sits at position 0 and is drawn
        // selected.
        Browser.idle();
        assertEquals("1", counter());
        assertEquals(0, HorizontalTabsAdapter.current_position);
        assertTrue(strip.getChildAt(0).isSelected());
    }
}
