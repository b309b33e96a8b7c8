/*
 * Drives the address bar of a freshly started browser with reputation lookup off. Text is typed
 * and sent with Enter, and the test checks the URL the shown tab loads. Typed prefixes are checked
 * against the visited-page suggestions. The setup takes the bar and the current tab once, so each
 * test works on that one tab.
 */
package net.bralelor.mywotbrowser;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressBarTest {

    private WebViewActivity browser;
    private AutoCompleteTextView bar;
    private WebView tab;

    @Before
    public void start() throws Exception {
        // startWithoutReputation resets the app's static fields before starting, so state left by
        // other test classes does not carry over.
        browser = Browser.startWithoutReputation().get();
        bar = browser.findViewById(R.id.searchfield);
        tab = Browser.currentTab(browser);
    }

    /** Types the text into the address bar and presses Enter; returns what the tab loads. */
    private String enter(String text) {
        bar.setText(text);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return shadowOf(tab).getLastLoadedUrl();
    }

    @Test
    public void urlsLoadAsTypedHostsGetHttpWordsGoToTheSearchEngine() {
        // The query URL checked below depends on this preference, so it is committed before
        // anything is typed.
        browser.getSharedPreferences("WOT_BROWSER_PREF", 0).edit().putString("sp_search_engine", "duckduckgo").commit();

        assertEquals("https://example.org/a?b=1", enter("https://example.org/a?b=1"));
        assertEquals("http://news.example.org", enter("  news.example.org "));
        // Words go to the engine form-encoded: é becomes %C3%A9, & becomes %26 and the spaces
        // become +.
        assertEquals("https://duckduckgo.com/?q=caf%C3%A9+%26+tea", enter("café & tea"));
    }

    @Test
    public void typingSuggestsFiveVisitedPagesAndPickingOneLoadsIt() throws Exception {
        // Seven visits share the prefix, more than the five suggestions expected, so the list is
        // shown to be capped.
        for (int i = 1; i <= 7; i++) {
            enter("https://shop.example.org/item" + i);
            Browser.visit(tab);
        }
        // A visit to another host, which must not be among the suggestions for the prefix.
        enter("https://other.example.org/");
        Browser.visit(tab);

        bar.requestFocus();
        bar.setText("https://shop");
        // Suggestions arrive after typing rather than at once, so the test idles until the adapter
        // has rows.
        Browser.waitFor(() -> bar.getAdapter() != null && bar.getAdapter().getCount() > 0);
        ListAdapter suggestions = bar.getAdapter();
        assertEquals(5, suggestions.getCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(suggestions.getItem(i).toString().startsWith("https://shop.example.org/item"));
        }

        // Robolectric's window never becomes visible to the app, so the framework leaves the
        // drop-down closed; it is opened here as on a screen.
        bar.showDropDown();
        Browser.idle();
        ListPopupWindow dropDown = shadowOf(browser.getApplication()).getLatestListPopupWindow();
        String picked = dropDown.getListView().getItemAtPosition(1).toString();
        assertTrue(picked.startsWith("https://shop.example.org/item"));
        // Row 1 is clicked rather than row 0, so it is the chosen row that gets loaded, not just
        // the first one.
        dropDown.performItemClick(1);
        Browser.idle();

        assertEquals(picked, shadowOf(tab).getLastLoadedUrl());
    }
}
