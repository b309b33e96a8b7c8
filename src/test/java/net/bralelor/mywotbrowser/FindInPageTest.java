package net.bralelor.mywotbrowser;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTools.Engine.class, PageTools.Keyboard.class})
public class FindInPageTest {

    @Before
    public void setUp() throws Exception {
        Browser.resetStatics();
        PageTools.Keyboard.shownFor = null;
    }

    @Test
    public void findBarOpensWithKeyboardOnItsFieldSearchesStepsAndCloses() throws Exception {
        WebViewActivity browser;
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/article");
        }
        WebView tab = Browser.currentTab(browser);
        PageTools.Engine engine = Shadow.extract(tab);
        EditText field = browser.findViewById(R.id.find_text);

        PageTools.menu(R.id.menu_find).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.find_container).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.bar_container).getVisibility());
        assertSame(field, PageTools.Keyboard.shownFor);

        field.setText("  reputation ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        browser.findViewById(R.id.find_next).performClick();
        browser.findViewById(R.id.find_previous).performClick();
        assertEquals(Arrays.asList("reputation"), engine.searches);
        assertEquals(Arrays.asList(true, false), engine.steps);

        browser.findViewById(R.id.find_exit).performClick();
        assertEquals(Arrays.asList("reputation", ""), engine.searches);
        assertEquals(View.GONE, browser.findViewById(R.id.find_container).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.bar_container).getVisibility());
    }
}
