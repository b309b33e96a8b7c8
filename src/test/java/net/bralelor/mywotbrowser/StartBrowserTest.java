package net.bralelor.mywotbrowser;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowserTest {

    @Test
    public void startShowsAddressBarOneTabAndStartPager() throws Exception {
        WebViewActivity browser;
        try (ReplacementServer server = new ReplacementServer()) {
            browser = StartBrowser.run(server, null);
        }

        assertEquals(View.VISIBLE, browser.findViewById(R.id.searchfield).getVisibility());
        assertEquals("1", ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.empty_webview_container).getVisibility());

        // Home in the menu shows the start pager with its three pages.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_home).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.tabs_layout).getVisibility());
        TabLayout tabs = browser.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(browser.getString(R.string.browser_history), tabs.getTabAt(0).getText());
        assertEquals(browser.getString(R.string.most_visited), tabs.getTabAt(1).getText());
        assertEquals("RSS", tabs.getTabAt(2).getText());
        assertEquals(3, ((ViewPager) browser.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
