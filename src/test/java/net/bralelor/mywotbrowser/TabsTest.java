package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        browser.findViewById(R.id.manage_tabs).performClick();
        GridView list = browser.findViewById(R.id.gv_tabs);
        return list.getAdapter().getView(position, null, list);
    }

    private void switchTo(int position) {
        tabRow(position).findViewById(R.id.tabs_container).performClick();
        Browser.idle();
    }

    private List<WebView> tabViews() {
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
        assertEquals("", addressBar());
        Browser.go(browser, B);
        newTab();
        Browser.go(browser, C);
        assertEquals("3", counter());
        assertEquals(C, ((TextView) tabRow(0).findViewById(R.id.tab_title)).getText().toString());

        switchTo(2);
        assertEquals(A, Browser.currentTab(browser).getUrl());
        assertEquals(A, addressBar());
        assertEquals(View.GONE, browser.findViewById(R.id.tabs_classic_container_linear).getVisibility());

        tabRow(1).findViewById(R.id.tab_delete).performClick();
        Browser.idle();
        assertEquals("2", counter());
        assertEquals(A, Browser.currentTab(browser).getUrl());
        switchTo(0);
        assertEquals(C, Browser.currentTab(browser).getUrl());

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
        controller.pause().stop().destroy();
        for (WebView view : views) {
            assertTrue(shadowOf(view).wasDestroyCalled());
        }

        Browser.resetStatics();
        browser = Browser.open().get();
        assertEquals("3", counter());
        assertEquals(B, Browser.currentTab(browser).getUrl());
        assertEquals(B, addressBar());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            switchTo(i);
            shown.add(Browser.currentTab(browser).getUrl());
        }
        assertEquals(3, tabViews().size());
        assertTrue(shown.contains(A) && shown.contains(B) && shown.contains(C));
    }
}
